package com.dradedex.app.data.remote

import com.dradedex.app.data.api.models.StreamDelta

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
    suspend fun complete(request: ChatCompletionRequest): String = TODO("chat")

    /** The same with stream on: every server-sent event goes to onDelta; the whole reply text. */
    suspend fun stream(request: ChatCompletionRequest, onDelta: suspend (StreamDelta) -> Unit): String = TODO("chat")

    /** GET {baseUrl}/models; the model ids. */
    suspend fun listModels(baseUrl: String, apiKey: String, timeoutSeconds: Int = 60): List<String> = TODO("chat")
}
