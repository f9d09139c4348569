/*
 * Stores each emitted list of favourited chat messages in the chat view model's UI state,
 * overwriting the previous list entirely.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.ChatMessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FavoritesCollector(private val viewModel: ChatViewModel) : FlowCollector<List<ChatMessageEntity>> {
  override suspend fun emit(favs: List<ChatMessageEntity>) {
      viewModel._uiState.update { prev ->
          prev.copy(favs = favs)
      }
  }

}
