package com.dradedex.app.data.remote

import com.dradedex.app.data.db.entity.SavedModelEntity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A provider account's balance. */
data class ProviderAccountInfo(val balance: String, val currency: String = "")

class ProviderAccountService(private val client: ProviderClient) {
    /**
     * GET {baseUrl}/dashboard/billing/credit_grants, the OpenAI-compatible credit summary; the
     * balance is its total_available, in US dollars. A failure carries the server's error text.
     */
    suspend fun queryAccount(provider: SavedModelEntity): Result<ProviderAccountInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val url = "${provider.baseUrl.trimEnd('/')}/dashboard/billing/credit_grants"
            val summary = JSONObject(openConnection(url, "GET", provider.apiKey, 30).readOrThrow())
            ProviderAccountInfo(String.format(Locale.US, "%.2f", summary.getDouble("total_available")), "USD")
        }
    }
}
