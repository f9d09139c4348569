package com.dradedex.stubs

import com.sun.net.httpserver.HttpExchange

class ImageRoutes(private val server: StandInServer) : StandInRoute {
    override fun handle(request: RecordedRequest, exchange: HttpExchange): StandInResponse? = null
}
