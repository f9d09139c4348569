/*
 * Flow collector that jumps the list to the bottom anchor item on each emission, without
 * animation.
 */
package com.dradedex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

import com.dradedex.app.data.db.entity.ChatMessageEntity

import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenAutoScroll(
    private val displayMessages: List<ChatMessageEntity>,
    private val listState: LazyListState,
    private val bottomAnchorIndex: Int,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The message list was captured at construction, so an empty snapshot skips the scroll.
        if (displayMessages.isNotEmpty()) {
            listState.scrollToItem(bottomAnchorIndex)
        }
    }
}
