/*
 * Replaces the favourite model list in the chat view model's UI state with each emitted list,
 * touching no other field.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.ModelInfo
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FavoriteModelsCollector(private val viewModel: ChatViewModel) : FlowCollector<List<ModelInfo>> {
  override suspend fun emit(favModels: List<ModelInfo>) {
      viewModel._uiState.update { prev ->
          prev.copy(favModels = favModels)
      }
  }

}
