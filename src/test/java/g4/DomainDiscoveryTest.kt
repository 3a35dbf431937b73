package g4

import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

class DomainDiscoveryTest {
    private val servers = mutableListOf<MockWebServer>()
    private val discovery = DomainDiscovery(requireHttps = false)

    @AfterEach
    fun shutDown() = servers.forEach { it.shutdown() }

    // Serves the same reply to every request for the path, and 404 to any other.
    private fun server(path: String, reply: MockResponse): String = MockWebServer().also { server ->
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == path) reply else MockResponse().setResponseCode(404)
        }
        servers += server
    }.url("/").toString().trimEnd('/')

    private fun json(body: String) = MockResponse().setBody(body)

    private fun configuration(data: String) = json("""{"code": 0, "data": $data}""")

    private val config = """{"revision": 7, "domains": [{"url": "https://a.test"}]}"""

    @Test
    fun fetchesFromTheBootstrapServerThatAnswers() = runBlocking {
        val failing = server("/user/api/v1/client/domains", MockResponse().setResponseCode(500))
        // The answering server waits, so that the failing one is heard before the race is won.
        val answering = server(
            "/user/api/v1/client/domains",
            configuration(config).setHeadersDelay(300, TimeUnit.MILLISECONDS),
        )
        val expected = DomainConfig(7, 0, listOf(DomainEntry("https://a.test")))
        val bootstrap = DomainDiscovery(bootstrapUrls = listOf(failing, answering), requireHttps = false)
        assertEquals(expected, bootstrap.fetchFromBootstrap(0, 0))

        val heard = ConcurrentLinkedQueue<Pair<String, DomainConfig?>>()
        assertEquals(expected, discovery.fetchFrom(listOf(failing, answering), 0, 0) { url, it -> heard += url to it })
        assertEquals(setOf(failing to null, answering to expected), heard.toSet())
    }

    @Test
    fun parsesAConfiguration() = runBlocking {
        val url = server(
            "/user/api/v1/client/domains",
            configuration(
                """{"revision": 3, "expires_at": 2000000000, "domains": [
                    {"url": "https://a.test", "path": ""},
                    {"url": "  b.test  ", "path": "/status"}]}""",
            ),
        )
        val expected = DomainConfig(
            3,
            2_000_000_000,
            listOf(DomainEntry("https://a.test"), DomainEntry("  b.test  ", "/status")),
        )
        assertEquals(expected, discovery.fetchConfiguration(url, 3, 1_999_999_999_000))
    }

    @Test
    fun refusesABadConfiguration() = runBlocking {
        val server = MockWebServer().also { servers += it }
        val refused = listOf(
            json("""{"code": 1, "data": $config}"""),
            configuration("""{"revision": 2, "domains": [{"url": "https://a.test"}]}"""),
            configuration("""{"revision": 9, "expires_at": 5, "domains": [{"url": "https://a.test"}]}"""),
            configuration("""{"revision": "new", "domains": [{"url": "https://a.test"}]}"""),
            configuration("""{"revision": 9, "domains": [{"url": "https://bootstrap-one.example"}, {"url": "a.test/x"}]}"""),
            configuration(config).setResponseCode(503),
            configuration(config + " ".repeat(256 * 1024)),
        )
        refused.forEach { server.enqueue(it) }
        val url = server.url("/").toString()
        refused.indices.forEach { assertNull(discovery.fetchConfiguration(url, 3, 5_000), "case $it") }
    }

    @Test
    fun selectsTheHealthyDomain() = runBlocking {
        val unhealthy = DomainEntry(server("/user/healthz", json("""{"service": "user", "status": "down"}""")))
        val unreachable = DomainEntry(MockWebServer().also { it.start(); it.shutdown() }.url("/").toString())
        val healthy = DomainEntry(server("/status", json("""{"service": "user", "status": "ok"}""")), "/status")
        assertEquals(healthy, discovery.select(DomainConfig(1, 0, listOf(unhealthy, unreachable, healthy))))
        assertNull(discovery.select(DomainConfig(1, 0, listOf(unhealthy, unreachable))))
    }

    @Test
    fun primaryHostSkipsKnownAndInvalidHosts() {
        val domains = listOf("https://Bootstrap-One.example.", "http://plain.test", "https://a.test/x", "https://mirror-four.example", "https://b.test/")
        assertEquals("https://b.test", DomainDiscovery().primaryHost(DomainConfig(1, 0, domains.map { DomainEntry(it) })))
    }

    @Test
    fun vetsUrls() {
        val strict = DomainDiscovery()
        assertEquals("https://a.test/", strict.sanitizeUrl(" a.test ").toString())
        listOf(
            "http://a.test",
            "https://user:secret@a.test",
            "https://a.test/path",
            "https://a.test/?q=1",
            "https://a.test/#top",
            "https://BOOTSTRAP-TWO.example",
            "https://mirror-five.example.",
        ).forEach { assertNull(strict.sanitizeUrl(it), it) }

        assertEquals("https://a.test/user/healthz", strict.validateCandidate(DomainEntry("https://a.test", " ")).toString())
        listOf("//b.test/user/healthz", "/user\\healthz", "user/healthz").forEach {
            assertNull(strict.validateCandidate(DomainEntry("https://a.test", it)), it)
        }
    }

    @Test
    fun readsAHealthReply() {
        assertTrue(DomainDiscovery.isUserServiceOk("""{"service": "user", "status": "ok"}"""))
        listOf("""{"service": "admin", "status": "ok"}""", """{"service": "user", "status": "down"}""", "ok").forEach {
            assertFalse(DomainDiscovery.isUserServiceOk(it), it)
        }
    }
}
