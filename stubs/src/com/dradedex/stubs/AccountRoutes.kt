package com.dradedex.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

/**
 * The provider's credit summary. The grant follows the key that asks (10 per character) and the
 * use follows the chat requests that key has sent (0.25 each), so the balance moves with the app.
 */
class AccountRoutes(private val server: StandInServer) : StandInRoute {
    override fun handle(request: RecordedRequest, exchange: HttpExchange): StandInResponse? {
        if (request.method != "GET" || request.path != "/v1/dashboard/billing/credit_grants") return null
        if (!server.authorized(request)) return StandInResponse.error(401, "Incorrect API key provided")
        val key = request.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
        val granted = key.length * 10.0
        val used = server.requests.count {
            it.path == "/v1/chat/completions" && it.headers["authorization"] == request.headers["authorization"]
        } * 0.25
        return StandInResponse.json(
            JSONObject().put("object", "credit_summary").put("total_granted", granted)
                .put("total_used", used).put("total_available", granted - used).toString()
        )
    }
}
