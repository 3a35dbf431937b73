import g4.DomainDiscovery

import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient

// Finds a working domain through the bootstrap servers given as arguments.
fun main(args: Array<String>) {
    val client = OkHttpClient()
    val discovery = DomainDiscovery(client = client, bootstrapUrls = args.toList())
    runBlocking {
        val config = discovery.fetchFromBootstrap(0, System.currentTimeMillis())
            ?: return@runBlocking println("No configuration found.")
        println("Revision ${config.revision}, primary host ${discovery.primaryHost(config)}")
        val domain = discovery.select(config)
        println(domain?.let { "Picked ${it.url}, health ${discovery.validateCandidate(it)}" } ?: "No healthy domain found.")
    }
    // OkHttp's dispatcher threads would otherwise hold the JVM for about a minute.
    client.dispatcher.executorService.shutdown()
}
