package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.SavedModelEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 从激活 provider 更新 provider 相关字段 */
private class ActiveModelCollector(private val vm: SettingsViewModel) : FlowCollector<List<SavedModelEntity>> {
    override suspend fun emit(value: List<SavedModelEntity>) {
        val models = value
        // If several entries are flagged active, the first one wins.
        val activeProvider = models.firstOrNull { it.isActive }
        // This reads selectedModel from the current state, so it reflects whatever the settings
        // collector last wrote.
        vm._uiState.update { current ->
            current.copy(
                activeProviderName = activeProvider?.name.orEmpty(),
                activeProviderModelCount = activeProvider?.modelCount ?: 0,
                availableModels = if (activeProvider != null && current.selectedModel.isNotBlank()) {
                    // Holds only the current model, never a fetched list.
                    listOf(current.selectedModel)
                } else {
                    emptyList()
                }
            )
        }
    }
}
