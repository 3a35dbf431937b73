/*
 * Finds a usable service domain in two stages: it fetches a JSON domain configuration from
 * bootstrap URLs, then probes that configuration's domains for a healthy user service. Both stages
 * go through race, which runs a bounded pool of worker coroutines over a channel of candidates.
 * race returns the first non-null result and merges it with any other results that have already
 * finished. Every request goes through httpGet, which turns an OkHttp async call into a
 * cancellable suspension and caps the body size. The URL checks reject non-HTTPS URLs when
 * requireHttps is set, as well as credentials, non-root paths, queries, fragments and the listed
 * bootstrap or mirror hosts.
 */
package g4

import i4.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DomainDiscovery(
    private val client: OkHttpClient = OkHttpClient.Builder().build(),
    private val bootstrapUrls: List<String> = defaultBootstrapUrls,
    private val timeoutMillis: Long = 8_000,
    private val requireHttps: Boolean = true,
) {
    /**
     * Redirects are disabled, so a 3xx reply comes back unchanged and httpGet treats it as a
     * non-200 null. A probe therefore never follows a redirect to another host.
     */
    private val httpClient: OkHttpClient = client.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .build()

    suspend fun fetchFromBootstrap(
        minRevision: Long,
        nowMillis: Long,
    ): DomainConfig? = fetchFrom(bootstrapUrls, minRevision, nowMillis)

    /**
     * Tries up to three shuffled URLs at once. Among the results that have arrived by the time the
     * first config comes in, merge keeps the higher revision, and on a tie it keeps the earlier
     * one. onFetched runs on a Default-dispatcher worker for each URL fetched, including null
     * results.
     */
    suspend fun fetchFrom(
        urls: List<String>,
        minRevision: Long,
        nowMillis: Long,
        onFetched: (String, DomainConfig?) -> Unit = { _, _ -> },
    ): DomainConfig? = race(
        candidates = urls.shuffled(),
        concurrency = 3,
        merge = { left, right -> if (right.revision > left.revision) right else left },
    ) { url ->
        fetchConfiguration(url, minRevision, nowMillis).also { onFetched(url, it) }
    }

    /**
     * Uses the default merge, which keeps the left value, so the first domain whose probe passes
     * wins and results queued later are dropped.
     */
    suspend fun select(config: DomainConfig): DomainEntry? = race(
        uniqueValidDomains(config),
        concurrency = 32,
    ) { domain ->
        val url = validateCandidate(domain) ?: return@race null
        // An IOException thrown by httpGet is caught in race and counted as a null result.
        val body = httpGet(url.toString()) ?: return@race null
        domain.takeIf { isUserServiceOk(body) }
    }

    fun primaryHost(config: DomainConfig): String? = config.domains.firstNotNullOfOrNull { entry ->
        sanitizeUrl(entry.url)?.toString()?.trimEnd('/')
    }

    private fun uniqueValidDomains(config: DomainConfig): List<DomainEntry> {
        val result = mutableListOf<DomainEntry>()
        for (entry in config.domains) {
            if (validateCandidate(entry) == null) continue
            // Entries are compared by their sanitized URL string, so two spellings of the same
            // origin count once, and the first entry, with its path, is kept.
            if (result.none { sanitizeUrl(it.url).toString() == sanitizeUrl(entry.url).toString() }) {
                result += entry
            }
        }
        // The cap of 32 matches the concurrency in select, so each probed domain gets its own
        // worker.
        return result.take(32)
    }

    suspend fun fetchConfiguration(url: String, minRevision: Long, nowMillis: Long): DomainConfig? = try {
        // The bootstrap URL must be a bare origin that passes parseValidDomain; bootstrap hosts
        // are allowed here.
        val base = parseValidDomain(url) ?: return null
        val endpoint = base.toString().trimEnd('/') + "/user/api/v1/client/domains"
        val body = httpGet(endpoint) ?: return null
        val root = JSONObject(body)
        if (root.optInt("code", -1) != 0) return null
        val data = root.optJSONObject("data") ?: return null
        if (!data.has("revision") || data.optJSONArray("domains") == null) return null
        // These getLong calls are made only for their check: a non-numeric revision or expires_at
        // throws JSONException, which the catch below turns into null.
        data.getLong("revision")
        if (data.has("expires_at")) data.getLong("expires_at")
        val config = DomainConfig.parse(data)
        if (config.revision < minRevision || config.revision < 0 || config.expiresAt < 0) return null
        // expiresAt is in seconds and 0 means no expiry. For example, expiresAt 1000 with
        // nowMillis 1_000_500 gives 1000 <= 1000, so the config is rejected.
        if (config.expiresAt > 0 && config.expiresAt <= nowMillis / 1_000) return null
        if (uniqueValidDomains(config).isEmpty()) return null
        config
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Logger.v("DomainDiscovery", "configuration failed: $url (${error.message})")
        null
    }

    private suspend fun httpGet(url: String): String? = suspendCancellableCoroutine<String?> { continuation ->
        val call = httpClient.newCall(Request.Builder().url(url).get().build())
        // When the coroutine is cancelled, the in-flight HTTP call is cancelled too.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A continuation that is already cancelled must not be resumed.
                if (!continuation.isCancelled) continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val result = response.use {
                        if (it.code != 200) return@use null
                        val source = it.body?.source() ?: return@use null
                        // Bodies larger than 256 KiB are rejected.
                        source.request(256 * 1024 + 1)
                        // request buffers up to 256 KiB + 1 bytes, or less at end of stream. A
                        // full extra byte means the body is too big: a 300 KiB body fills 262145
                        // bytes and yields null.
                        if (source.buffer.size <= 256 * 1024) source.readUtf8() else null
                    }
                    if (!continuation.isCancelled) continuation.resume(result)
                } catch (error: Exception) {
                    if (!continuation.isCancelled) continuation.resumeWithException(error)
                }
            }
        })
    }

    fun sanitizeUrl(raw: String): HttpUrl? = parseValidDomain(raw)?.takeUnless { isKnownHost(it.host) }

    private fun parseValidDomain(raw: String): HttpUrl? {
        val url = DomainEntry.normalize(raw).toHttpUrlOrNull() ?: return null
        if (requireHttps && !url.isHttps) return null
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return null
        // Only the root path is accepted, so the result is always a bare origin.
        if (url.encodedPath != "/" || url.encodedQuery != null || url.fragment != null) return null
        return url
    }

    fun validateCandidate(domain: DomainEntry): HttpUrl? {
        val base = sanitizeUrl(domain.url) ?: return null
        val path = domain.path.trim().ifBlank { "/user/healthz" }
        // "//host" would resolve as host-relative, and backslashes can be read as separators, so
        // both are refused.
        if (!path.startsWith('/') || path.startsWith("//") || path.contains('\\')) return null
        val url = base.resolve(path) ?: return null
        // After resolving, this checks that the URL still has the base's origin.
        if (url.scheme != base.scheme || url.host != base.host || url.port != base.port || url.fragment != null) return null
        return url
    }

    private suspend fun <T, R : Any> race(
        candidates: List<T>,
        concurrency: Int,
        merge: (R, R) -> R = { left, _ -> left },
        worker: suspend (T) -> R?,
    ): R? = withContext(Dispatchers.Default) {
        // When the whole race runs past timeoutMillis, it yields null.
        withTimeoutOrNull(timeoutMillis) {
            coroutineScope {
                if (candidates.isEmpty()) return@coroutineScope null
                // The channel holds every candidate, so trySend cannot fail, and closing it lets
                // each worker's loop end.
                val inputs = Channel<T>(candidates.size)
                candidates.forEach { inputs.trySend(it) }
                inputs.close()
                // This capacity lets every worker send without suspending, even after the
                // collector stops receiving.
                val results = Channel<R?>(candidates.size)
                val workers = List(minOf(concurrency, candidates.size)) {
                    launch {
                        for (candidate in inputs) {
                            val result = try {
                                worker(candidate)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                Logger.v("DomainDiscovery", "candidate failed: $candidate (${error.message})")
                                null
                            }
                            results.send(result)
                        }
                    }
                }
                try {
                    var winner: R? = null
                    var completed = 0
                    // Waits until a non-null result arrives or every candidate has reported.
                    while (completed < candidates.size && winner == null) {
                        winner = results.receive()
                        completed++
                    }
                    // Drains the results already queued without waiting; tryReceive fails once the
                    // channel is empty. For example, in fetchFrom, revision 5 received first and
                    // revision 7 queued gives 7.
                    while (true) {
                        val next = results.tryReceive()
                        if (next.isFailure) break
                        val result = next.getOrNull()
                        if (result != null) {
                            winner = winner?.let { merge(it, result) } ?: result
                        }
                    }
                    winner
                } finally {
                    // Stops the remaining workers, and through invokeOnCancellation this cancels
                    // their pending HTTP calls.
                    workers.forEach { it.cancel() }
                    inputs.cancel()
                    results.cancel()
                }
            }
        }
    }

    companion object {
        val defaultBootstrapUrls = listOf(
            "https://bootstrap-one.example",
            "https://bootstrap-two.example",
            "https://bootstrap-three.example",
        )

        // Bootstrap hosts are never accepted as service domains.
        fun isKnownHost(host: String): Boolean {
            // A trailing dot and letter case are removed first, so "Bootstrap-One.example." still
            // matches.
            val value = host.trimEnd('.').lowercase()
            return value in setOf(
                "bootstrap-one.example",
                "bootstrap-two.example",
                "bootstrap-three.example",
                "mirror-four.example",
                "mirror-five.example",
            )
        }

        /**
         * Malformed JSON yields false, not an exception.
         */
        fun isUserServiceOk(raw: String): Boolean = runCatching {
            val root = JSONObject(raw)
            root.optString("service") == "user" && root.optString("status") == "ok"
        }.getOrDefault(false)
    }
}
