package com.dradedex.app.data.remote

data class WebSearchResult(val title: String, val url: String, val snippet: String)

/** The web search provider named in settings. Failures throw with the server's error text. */
class WebSearchClient {
    suspend fun search(baseUrl: String, apiKey: String, query: String): List<WebSearchResult> = TODO("chat")
}
