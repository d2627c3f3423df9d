// Part of the stand-ins in stubs/: the small HTTP server that each stand-in answers through.
// Not the program's code; it only lets the program and its tests reach the servers it talks to.
package tv.lorvizo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One request as a stand-in sees it. */
class StubCall(val exchange: HttpExchange) {
    val method: String get() = exchange.requestMethod
    val path: String get() = exchange.requestURI.path
    val query: Map<String, String> by lazy { decodeForm(exchange.requestURI.rawQuery) }
    val body: String by lazy { exchange.requestBody.readBytes().decodeToString() }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    var answered = false
        private set

    fun send(status: Int, body: ByteArray, type: String = "application/json") {
        answered = true
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    fun send(status: Int, text: String, type: String = "application/json") = send(status, text.encodeToByteArray(), type)

    /** Sends a body of no set length, chunk [next] (0, 1, 2, …) after chunk, until the caller hangs up. */
    fun stream(type: String, next: (Int) -> ByteArray) {
        answered = true
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, 0)
        runCatching { exchange.responseBody.use { out -> generateSequence(0) { it + 1 }.forEach { out.write(next(it)); out.flush() } } }
        exchange.close()
    }
}

/** Decodes `a=1&b=2` (a query string or a form body) into a map. */
fun decodeForm(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

/**
 * A server on 127.0.0.1 that hands every request to [handle]; a request that [handle] leaves
 * unanswered gets 404, and one that throws gets 500. Port 0 takes a free port.
 */
class StubServer(port: Int, private val handle: (StubCall) -> Unit) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { ex ->
            val call = StubCall(ex)
            try {
                handle(call)
                if (!call.answered) call.send(404, """{"error":"not_found"}""")
            } catch (e: Exception) {
                if (!call.answered) runCatching { call.send(500, """{"error":"${e.javaClass.simpleName}"}""") }
            } finally {
                ex.close()
            }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)
}
