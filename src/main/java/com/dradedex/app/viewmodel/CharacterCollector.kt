/*
 * Copies each emitted character card list straight into the chat view model's UI state, replacing
 * the previous list whole.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.CharacterCardEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CharacterCollector(private val viewModel: ChatViewModel) : FlowCollector<List<CharacterCardEntity>> {
  override suspend fun emit(characters: List<CharacterCardEntity>) {
      viewModel._uiState.update { prev ->
          prev.copy(characters = characters)
      }
  }

}
