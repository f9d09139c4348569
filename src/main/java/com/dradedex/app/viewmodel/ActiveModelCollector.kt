/*
 * Mirrors saved model entries into UI state for two view models. The chat-side collector stores
 * the whole list and, if an entry is active with key and URL filled in, asks the view model to
 * check its connection settings. The settings-side collector keeps only the active provider's
 * name, model count and selectable models.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.SavedModelEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ActiveModelCollector(private val viewModel: ChatViewModel) : FlowCollector<List<SavedModelEntity>> {
  override suspend fun emit(models: List<SavedModelEntity>) {
      viewModel._uiState.update { prev ->
          prev.copy(savedModels = models)
      }
      // A blank key or URL makes an entry unusable, so no check runs.
      val activeProvider = models.find { it.isActive && it.apiKey.isNotBlank() && it.baseUrl.isNotBlank() }
      if (activeProvider != null) {
          viewModel.ensureUsableConnectionSettings()
      }
  }

}

/** 从激活 provider 更新 provider 相关字段 */
internal class SettingsActiveModelCollector(private val vm: SettingsViewModel) : FlowCollector<List<SavedModelEntity>> {
    override suspend fun emit(models: List<SavedModelEntity>) {
        val activeProvider = models.firstOrNull { it.isActive }
        vm._uiState.update { current ->
            current.copy(
                activeProviderName = activeProvider?.name.orEmpty(),
                activeProviderModelCount = activeProvider?.modelCount ?: 0,
                availableModels = if (activeProvider != null && current.selectedModel.isNotBlank()) {
                    listOf(current.selectedModel)
                } else {
                    emptyList()
                }
            )
        }
    }
}
