package com.dradedex.stubs

import com.sun.net.httpserver.HttpExchange

class VoiceRoutes(private val server: StandInServer) : StandInRoute {
    override fun handle(request: RecordedRequest, exchange: HttpExchange): StandInResponse? = null
}
