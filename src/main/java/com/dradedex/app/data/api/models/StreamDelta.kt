package com.dradedex.app.data.api.models

/** One server-sent event of a streamed reply: new answer text and new reasoning text. */
data class StreamDelta(
    val content: String = "",
    val reasoning: String = "",
)
