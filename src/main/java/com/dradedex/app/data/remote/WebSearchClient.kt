/*
 * Sends a query to the configured search service and maps each returned result to a title, URL and
 * snippet.
 */
package com.dradedex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class WebSearchResult(val title: String, val url: String, val snippet: String)

/** The web search provider named in settings. Failures throw with the server's error text. */
class WebSearchClient {
    /** POST {baseUrl}/search {"api_key","query"} -> {"results":[{title,url,content}]}. */
    suspend fun search(baseUrl: String, apiKey: String, query: String): List<WebSearchResult> = withContext(Dispatchers.IO) {
        // An empty key here means openConnection adds no Authorization header; the key travels in
        // the JSON body instead.
        val connection = openConnection("${baseUrl.trimEnd('/')}/search", "POST", "", 30)
        connection.writeJson(JSONObject().put("api_key", apiKey).put("query", query))
        val results = JSONObject(connection.readOrThrow()).getJSONArray("results")
        (0 until results.length()).map {
            val o = results.getJSONObject(it)
            // optString gives "" for a missing field, so a result without content gets an empty
            // snippet.
            WebSearchResult(o.optString("title"), o.optString("url"), o.optString("content"))
        }
    }
}
