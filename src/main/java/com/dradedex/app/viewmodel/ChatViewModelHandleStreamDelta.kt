package com.dradedex.app.viewmodel

import com.dradedex.app.data.api.models.StreamDelta
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * 处理流式输出增量内容。
 */
internal suspend fun ChatViewModel.handleStreamDelta(
    requestStartAt: Long,
    delta: StreamDelta
) {
    // Every delta carries the same request start time, passed on unchanged.
    appendStreamingDeltaGradually(
        requestStartAt,
        delta
    )
}

/**
 * Adds a delta to the streaming reply of the request started at requestStartAt. The answer text
 * goes in a few characters at a time, so a large chunk still reads as typing.
 */
internal suspend fun ChatViewModel.appendStreamingDeltaGradually(requestStartAt: Long, delta: StreamDelta) {
    fun append(content: String, reasoning: String) = _uiState.update { state ->
        val streaming = state.streamingAssistant?.takeIf { it.startedAt == requestStartAt } ?: return@update state
        state.copy(streamingAssistant = streaming.copy(content = streaming.content + content, thinkingContent = streaming.thinkingContent + reasoning))
    }
    if (delta.reasoning.isNotEmpty()) append("", delta.reasoning)
    delta.content.chunked(4).forEach {
        append(it, "")
        delay(12)
    }
}
