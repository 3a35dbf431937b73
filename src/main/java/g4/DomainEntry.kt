package g4

// A blank path means the default health path, /user/healthz.
data class DomainEntry(val url: String, val path: String = "") {
    companion object {
        private val scheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")

        fun normalize(raw: String): String = raw.trim().let { if (scheme.containsMatchIn(it)) it else "https://$it" }
    }
}
