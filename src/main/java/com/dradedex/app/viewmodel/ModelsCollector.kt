package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.ModelInfo
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Each emitted model list replaces the one held in the UI state.
 */
internal class ModelsCollector(private val viewModel: ChatViewModel) : FlowCollector<List<ModelInfo>> {
  override suspend fun emit(models: List<ModelInfo>) {
      viewModel._uiState.update { prev ->
          prev.copy(models = models)
      }
  }

}
