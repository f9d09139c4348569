/*
 * Stand-in for the servers this app talks to and this machine lacks: an OpenAI-compatible
 * provider, the image server, text to speech and the web search provider. It listens on
 * 127.0.0.1 only, computes every answer from the request it gets, and records the requests so
 * that tests can read what the app sent. Run it alone with StandInServer.main (port as argument).
 */
package com.dradedex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** One request as the stand-in received it. */
data class RecordedRequest(val method: String, val path: String, val query: String, val headers: Map<String, String>, val body: String)

/** An answer: status, content type and bytes. */
class StandInResponse(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun json(text: String, status: Int = 200) = StandInResponse(status, "application/json", text.toByteArray())
        fun error(status: Int, message: String) =
            json("{\"error\":{\"message\":${quote(message)},\"type\":\"invalid_request_error\"}}", status)

        /** A JSON string literal. */
        fun quote(s: String): String = buildString {
            append('"')
            s.forEach { c ->
                when {
                    c == '"' -> append("\\\"")
                    c == '\\' -> append("\\\\")
                    c == '\n' -> append("\\n")
                    c == '\r' -> append("\\r")
                    c == '\t' -> append("\\t")
                    c < ' ' -> append(String.format("\\u%04x", c.code))
                    else -> append(c)
                }
            }
            append('"')
        }
    }
}

/** Answers a request, or returns null when the path is not its own. */
fun interface StandInRoute {
    fun handle(request: RecordedRequest, exchange: HttpExchange): StandInResponse?
}

class StandInServer(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = CopyOnWriteArrayList<StandInRoute>()

    /** Every request received, oldest first. */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    /** The key the provider, image and speech routes accept (Bearer or xi-api-key). */
    @Volatile
    var apiKey: String = "sk-standin"

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> serve(exchange) }
        routes += ChatRoutes(this)
        routes += ImageRoutes(this)
        routes += VoiceRoutes(this)
        routes += AccountRoutes(this)
    }

    fun start(): StandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** True when the request carries the accepted key. */
    fun authorized(request: RecordedRequest): Boolean {
        val bearer = request.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val xi = request.headers["xi-api-key"]?.trim()
        return bearer == apiKey || xi == apiKey
    }

    private fun serve(exchange: HttpExchange) {
        val request = RecordedRequest(
            method = exchange.requestMethod,
            path = exchange.requestURI.path,
            query = exchange.requestURI.rawQuery.orEmpty(),
            headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") },
            body = exchange.requestBody.readBytes().toString(Charsets.UTF_8),
        )
        requests += request
        val response = try {
            routes.firstNotNullOfOrNull { it.handle(request, exchange) }
                ?: StandInResponse.error(404, "No route for ${request.method} ${request.path}")
        } catch (e: Exception) {
            StandInResponse.error(400, e.message ?: e.toString())
        }
        // A route that streamed its answer itself has already sent the headers.
        if (response.status < 0) return
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, response.body.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(response.body) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toInt() ?: 8765).start()
            println("stand-in listening on ${server.baseUrl} (key ${server.apiKey})")
        }
    }
}
