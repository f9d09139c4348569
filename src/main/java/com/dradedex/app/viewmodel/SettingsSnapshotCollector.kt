/*
 * Copies each emitted SettingsData into the view model's UI state. For every emission it first
 * looks up the configured image provider through the model repository, then writes the new values
 * into the state in one copy that keeps all other fields as they were. Flow collection handles
 * emissions one at a time.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.settings.SettingsData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 从 SettingsData 更新基础设置字段 */
internal class SettingsSnapshotCollector(private val vm: SettingsViewModel) : FlowCollector<SettingsData> {
    override suspend fun emit(settings: SettingsData) {
        // The lookup needs both a positive id and a non-blank model name; for example, id 3 with a
        // blank name skips the repository, so the provider name ends up empty.
        val imageProvider = if (settings.imageProviderId > 0 && settings.imageModelName.isNotBlank()) {
            // This suspends on the repository, and the result is treated as nullable by the name
            // fallback below.
            vm.modelRepository.getById(settings.imageProviderId)
        } else {
            null
        }
        // update retries the lambda if another writer changes the state first, so the copy starts
        // from the latest value; quick phrases are joined one per line, so ["a","b"] becomes
        // "a\nb".
        vm._uiState.update { current ->
            current.copy(
                apiBaseUrl = settings.apiBaseUrl, apiKey = settings.apiKey,
                selectedModel = settings.selectedModel, language = settings.language,
                timeoutSeconds = settings.timeoutSeconds, historicalTokens = settings.historicalTokens,
                quickPhrases = settings.quickPhrases.joinToString("\n"),
                visionApiBaseUrl = settings.visionBaseUrl, visionApiKey = settings.visionApiKey,
                visionModelName = settings.visionModelName, supportsImage = settings.supportsImage,
                supportsFile = settings.supportsFile, themeMode = settings.themeMode,
                voiceInputEnabled = settings.voiceInputEnabled, streamEnabled = settings.streamEnabled,
                searchIndependentMode = settings.searchIndependentMode,
                searchProviderBaseUrl = settings.searchProviderUrl,
                searchProviderApiKey = settings.searchProviderKey,
                personaEnabled = settings.personaEnabled, personaPrompt = settings.personaPrompt,
                webSearchEnabled = settings.webSearchEnabled,
                creativePresetText = settings.creativePresetText,
                characterCreativePresetEnabled = settings.characterCreativePresetEnabled,
                characterCreativePresetAffectsPersona = settings.characterCreativePresetAffectsPersona,
                autoThemeSuggestionEnabled = settings.autoThemeSuggestionEnabled,
                lastAutoThemeSuggestionTag = settings.lastAutoThemeSuggestionTag,
                imageProviderId = settings.imageProviderId,
                imageModelName = settings.imageModelName,
                backgroundIntensity = settings.backgroundIntensity,
                elevenLabsApiKey = settings.elevenLabsApiKey,
                imageProviderName = imageProvider?.name.orEmpty()
            )
        }
    }
}
