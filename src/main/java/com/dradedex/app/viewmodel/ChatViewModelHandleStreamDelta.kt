package com.dradedex.app.viewmodel

import com.dradedex.app.data.api.models.StreamDelta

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
