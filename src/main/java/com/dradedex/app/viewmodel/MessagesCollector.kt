/*
 * Writes each emitted message list into the chat view model's UI state as-is, so the latest
 * emission always replaces the earlier one.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.ChatMessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class MessagesCollector(private val viewModel: ChatViewModel) : FlowCollector<List<ChatMessageEntity>> {
  override suspend fun emit(messages: List<ChatMessageEntity>) {
      viewModel._uiState.update { prev ->
          prev.copy(messages = messages)
      }
  }

}
