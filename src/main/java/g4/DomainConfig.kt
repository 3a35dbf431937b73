package g4

import org.json.JSONObject

// expiresAt is in seconds; 0 means no expiry.
data class DomainConfig(val revision: Long, val expiresAt: Long, val domains: List<DomainEntry>) {
    companion object {
        fun parse(data: JSONObject): DomainConfig = DomainConfig(
            revision = data.getLong("revision"),
            expiresAt = data.optLong("expires_at", 0),
            domains = data.getJSONArray("domains").let { array ->
                List(array.length()) { index ->
                    val entry = array.getJSONObject(index)
                    DomainEntry(entry.optString("url"), entry.optString("path"))
                }
            },
        )
    }
}
