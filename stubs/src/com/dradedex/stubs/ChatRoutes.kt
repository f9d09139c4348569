/*
 * Answers chat completions, the model list and a search endpoint with text built from each
 * request, so tests can read back what the app sent.
 */
package com.dradedex.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

/**
 * The OpenAI-compatible provider (chat completions, streamed and whole; the model list) and the
 * web search provider. Replies are built from the request: the last user message, the model, the
 * temperature and the size of the system prompt.
 */
class ChatRoutes(private val server: StandInServer) : StandInRoute {
    /** Every model a chat request has named; the model list offers them after two of its own. */
    private val requestedModels = CopyOnWriteArraySet<String>()

    override fun handle(request: RecordedRequest, exchange: HttpExchange): StandInResponse? = when {
        request.method == "POST" && request.path == "/v1/chat/completions" -> completion(request, exchange)
        request.method == "GET" && request.path == "/v1/models" -> models(request)
        request.method == "POST" && request.path == "/search" -> search(request)
        else -> null
    }

    private fun refused(request: RecordedRequest): StandInResponse {
        val given = request.headers["authorization"]?.removePrefix("Bearer ")?.trim().orEmpty()
        return StandInResponse.error(401, "Incorrect API key provided: ${given.take(3)}***${given.takeLast(2)}")
    }

    private fun models(request: RecordedRequest): StandInResponse {
        if (!server.authorized(request)) return refused(request)
        // Named after the accepted key, so another key's provider lists other models.
        val suffix = server.apiKey.substringAfterLast('-')
        val ids = listOf("$suffix-chat", "$suffix-reasoner") + requestedModels
        return StandInResponse.json(JSONObject().put("object", "list").put("data", JSONArray(ids.distinct().map {
            JSONObject().put("id", it).put("object", "model").put("owned_by", "stand-in")
        })).toString())
    }

    private fun completion(request: RecordedRequest, exchange: HttpExchange): StandInResponse {
        if (!server.authorized(request)) return refused(request)
        val body = JSONObject(request.body)
        // Any model name is accepted and remembered here, whereas OpenAI answers a model it does
        // not know with an error.
        val model = body.getString("model")
        requestedModels += model
        val messages = body.getJSONArray("messages")
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
        val lastUser = all.lastOrNull { it.getString("role") == "user" }?.getString("content")
            ?: return StandInResponse.error(400, "messages has no user message")
        val system = all.filter { it.getString("role") == "system" }.sumOf { it.getString("content").length }
        val reply = "[$model · t=${body.opt("temperature")}] 收到「$lastUser」（${all.size} 条消息，系统提示 $system 字）"
        val reasoning = "用户说了 ${lastUser.length} 个字。"
        if (!body.optBoolean("stream")) {
            val message = JSONObject().put("role", "assistant").put("content", reply).put("reasoning_content", reasoning)
            return StandInResponse.json(JSONObject().put("id", "chatcmpl-${server.requests.size}").put("object", "chat.completion")
                .put("model", model).put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message)
                    .put("finish_reason", "stop"))).toString())
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.use { out ->
            fun event(delta: JSONObject) {
                val chunk = JSONObject().put("object", "chat.completion.chunk").put("model", model)
                    .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta)))
                out.write("data: $chunk\n\n".toByteArray())
                out.flush()
            }
            event(JSONObject().put("role", "assistant").put("reasoning_content", reasoning))
            reply.chunked(6).forEach { event(JSONObject().put("content", it)) }
            out.write("data: [DONE]\n\n".toByteArray())
        }
        return StandInResponse(-1, "", ByteArray(0))
    }

    /** Three results that name the query, with links back to this server. */
    private fun search(request: RecordedRequest): StandInResponse {
        val body = JSONObject(request.body)
        if (body.optString("api_key") != server.apiKey) return StandInResponse.error(401, "Invalid search API key")
        val query = body.getString("query")
        val encoded = URLEncoder.encode(query, "UTF-8")
        val results = (1..3).map { i ->
            JSONObject().put("title", "「$query」搜索结果 $i").put("url", "${server.baseUrl}/page/$i?q=$encoded")
                .put("content", "关于「$query」的第 $i 条资料，共 ${query.length} 字的查询。")
        }
        return StandInResponse.json(JSONObject().put("query", query).put("results", JSONArray(results)).toString())
    }
}
