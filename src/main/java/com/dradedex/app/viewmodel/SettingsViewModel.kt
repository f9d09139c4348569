package com.dradedex.app.viewmodel

import androidx.lifecycle.ViewModel
import com.dradedex.app.core.AppContainer
import com.dradedex.app.data.remote.ElevenLabsVoice
import com.dradedex.app.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

data class SettingsUiState(
    val apiBaseUrl: String = "",
    val apiKey: String = "",
    val selectedModel: String = "",
    val language: String = "zh",
    val timeoutSeconds: Int = 60,
    val historicalTokens: Long = 0L,
    val quickPhrases: String = "",
    val visionApiBaseUrl: String = "",
    val visionApiKey: String = "",
    val visionModelName: String = "",
    val supportsImage: Boolean = false,
    val supportsFile: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val voiceInputEnabled: Boolean = true,
    val streamEnabled: Boolean = true,
    val searchIndependentMode: Boolean = false,
    val searchProviderBaseUrl: String = "",
    val searchProviderApiKey: String = "",
    val personaEnabled: Boolean = false,
    val personaPrompt: String = "",
    val webSearchEnabled: Boolean = false,
    val creativePresetText: String = "",
    val characterCreativePresetEnabled: Map<String, Boolean> = emptyMap(),
    val characterCreativePresetAffectsPersona: Map<String, Boolean> = emptyMap(),
    val autoThemeSuggestionEnabled: Boolean = true,
    val lastAutoThemeSuggestionTag: String = "",
    val imageProviderId: Long = 0L,
    val imageModelName: String = "",
    val imageProviderName: String = "",
    val backgroundIntensity: String = "soft",
    val activeProviderName: String = "",
    val activeProviderModelCount: Int = 0,
    val availableModels: List<String> = emptyList(),
    val providerModels: Map<Long, List<String>> = emptyMap(),
    val elevenLabsApiKey: String = "",
    val elevenLabsVoices: List<ElevenLabsVoice> = emptyList(),
)

class SettingsViewModel(internal val container: AppContainer) : ViewModel() {
    internal val settingsRepository = container.settingsRepository
    internal val modelRepository = container.modelRepository
    internal val providerAccountService = container.providerAccountService

    internal val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    val language: Flow<String> = settingsRepository.settingsFlow.map { it.language }.distinctUntilChanged()

    fun markAutoThemeSuggestionShown(tag: String) { TODO("settings") }
    fun setAutoThemeSuggestionEnabled(enabled: Boolean) { TODO("settings") }
    fun onAutoThemeSuggestionEnabledChange(enabled: Boolean) { TODO("settings") }
    fun setThemeMode(mode: ThemeMode) { TODO("settings") }
    fun onThemeModeChange(mode: ThemeMode) { TODO("settings") }
    fun onLanguageChange(language: String) { TODO("settings") }
    fun setCharacterCreativePresetEnabled(characterId: String, enabled: Boolean) { TODO("settings") }
    fun setCharacterCreativePresetAffectsPersona(characterId: String, enabled: Boolean) { TODO("settings") }
    fun updateCreativePresetText(text: String) { TODO("settings") }
    fun updateCharacterVoicePresets(characterId: String, elevenLabsVoiceId: String, openAiVoicePreset: String) { TODO("settings") }
    fun updateCharacterPersonaResponseEnabled(characterId: String, enabled: Boolean) { TODO("settings") }
    fun updateCharacterPersonaImageEnabled(characterId: String, enabled: Boolean) { TODO("settings") }
    fun onBackgroundIntensityChange(intensity: String) { TODO("settings") }
    fun onImageModelNameChange(name: String) { TODO("settings") }
    fun onImageProviderChange(providerId: Long) { TODO("settings") }
    fun onSelectedModelChange(model: String) { TODO("settings") }
    fun savePersonaSettings(enabled: Boolean, prompt: String) { TODO("settings") }
    fun saveSearchSettings(url: String, key: String, independentMode: Boolean) { TODO("settings") }
    fun toggleStream(enabled: Boolean) { TODO("settings") }
    fun loadElevenLabsVoices() { TODO("settings") }
}
