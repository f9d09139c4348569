package com.dradedex.app.data.remote

import com.dradedex.app.data.api.models.StreamDelta
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** One message of a chat completion request. */
data class ProviderMessage(val role: String, val content: String)

/** An OpenAI-compatible chat completion request. */
data class ChatCompletionRequest(
    val baseUrl: String,
    val apiKey: String,
    val model: String,
    val messages: List<ProviderMessage>,
    val temperature: Float,
    val topP: Float,
    val maxTokens: Int,
    val timeoutSeconds: Int = 60,
)

/** The client of an OpenAI-compatible provider. Failures throw with the server's error text. */
class ProviderClient {
    /** POST {baseUrl}/chat/completions with stream off; the reply text. */
    suspend fun complete(request: ChatCompletionRequest): String = withContext(Dispatchers.IO) {
        val connection = post(request, stream = false)
        val message = JSONObject(connection.readOrThrow()).getJSONArray("choices").getJSONObject(0).getJSONObject("message")
        message.text("content")
    }

    /** The same with stream on: every server-sent event goes to onDelta; the whole reply text. */
    suspend fun stream(request: ChatCompletionRequest, onDelta: suspend (StreamDelta) -> Unit): String =
        withContext(Dispatchers.IO) {
            val connection = post(request, stream = true)
            if (connection.responseCode !in 200..299) connection.readOrThrow()
            val reply = StringBuilder()
            connection.inputStream.bufferedReader().use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    // Server-sent events: only "data:" lines carry payload; "[DONE]" ends the reply.
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    val choices = JSONObject(data).optJSONArray("choices") ?: continue
                    if (choices.length() == 0) continue
                    val delta = choices.getJSONObject(0).optJSONObject("delta") ?: continue
                    val content = delta.text("content")
                    val reasoning = delta.text("reasoning_content").ifEmpty { delta.text("reasoning") }
                    reply.append(content)
                    if (content.isNotEmpty() || reasoning.isNotEmpty()) onDelta(StreamDelta(content, reasoning))
                }
            }
            reply.toString()
        }

    /** GET {baseUrl}/models; the model ids. */
    suspend fun listModels(baseUrl: String, apiKey: String, timeoutSeconds: Int = 60): List<String> =
        withContext(Dispatchers.IO) {
            val connection = openConnection("${baseUrl.trimEnd('/')}/models", "GET", apiKey, timeoutSeconds)
            val data = JSONObject(connection.readOrThrow()).getJSONArray("data")
            (0 until data.length()).map { data.getJSONObject(it).getString("id") }
        }

    private fun post(request: ChatCompletionRequest, stream: Boolean): HttpURLConnection {
        val body = JSONObject()
            .put("model", request.model)
            .put("messages", JSONArray(request.messages.map { JSONObject().put("role", it.role).put("content", it.content) }))
            // Boxed floats keep their short form ("0.3", not 0.30000001192092896) in the JSON.
            .put("temperature", request.temperature)
            .put("top_p", request.topP)
            .put("max_tokens", request.maxTokens)
            .put("stream", stream)
        val connection = openConnection("${request.baseUrl.trimEnd('/')}/chat/completions", "POST", request.apiKey, request.timeoutSeconds)
        connection.writeJson(body)
        return connection
    }
}

/** A JSON request to url with a Bearer key; timeouts in seconds. */
internal fun openConnection(url: String, method: String, apiKey: String, timeoutSeconds: Int): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = timeoutSeconds * 1000
        readTimeout = timeoutSeconds * 1000
        if (apiKey.isNotBlank()) setRequestProperty("Authorization", "Bearer $apiKey")
        setRequestProperty("Accept", "application/json")
    }

internal fun HttpURLConnection.writeJson(body: JSONObject) {
    doOutput = true
    setRequestProperty("Content-Type", "application/json; charset=utf-8")
    outputStream.use { it.write(body.toString().toByteArray()) }
}

/** The response body, or an IOException carrying the server's error message (or its whole body). */
internal fun HttpURLConnection.readOrThrow(): String {
    val code = responseCode
    if (code in 200..299) return inputStream.bufferedReader().use { it.readText() }
    val text = errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
    val message = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrNull()
        ?: runCatching { JSONObject(text).getString("error") }.getOrNull()
        ?: text.ifBlank { "HTTP $code" }
    throw IOException(message)
}

/** The string field, or "" when it is missing or JSON null (optString would give "null"). */
private fun JSONObject.text(name: String): String = if (isNull(name)) "" else optString(name)
