package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.SavedModelEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ActiveModelCollector(private val viewModel: ChatViewModel) : FlowCollector<List<SavedModelEntity>> {
  override suspend fun emit(models: List<SavedModelEntity>) {
      viewModel._uiState.update { prev ->
          prev.copy(savedModels = models)
      }
      // A provider counts only if it is active and both its key and base URL are non-blank.
      // Otherwise connection settings are left alone.
      val activeProvider = models.find { it.isActive && it.apiKey.isNotBlank() && it.baseUrl.isNotBlank() }
      if (activeProvider != null) {
          viewModel.ensureUsableConnectionSettings()
      }
  }

}
