/*
 * Backs the settings screens: one state flow mirrors the stored settings and the saved providers,
 * and the setters write changes back. Three collectors start in init. Each settings emission goes
 * to SettingsSnapshotCollector, each provider list goes to SettingsActiveModelCollector, and the
 * model list is grouped by provider into providerModels. Almost every setter turns its value into
 * a PreferencesEdit and hands it to edit. The new value then comes back through settingsFlow
 * rather than being written into state directly. Provider management goes through modelRepository.
 * Connection checks (models, account, web search, ElevenLabs voices) run in viewModelScope and
 * report through a callback, through state, or only to the log.
 */
package com.dradedex.app.viewmodel

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradedex.app.core.AppContainer
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.data.remote.ElevenLabsVoice
import com.dradedex.app.data.remote.ProviderAccountInfo
import com.dradedex.app.data.settings.PreferencesEdit
import com.dradedex.app.data.settings.SaveCharacterCreativePresetEnabledEdit
import com.dradedex.app.data.settings.SaveCreativePresetTextEdit
import com.dradedex.app.data.settings.SaveImageModelNameEdit
import com.dradedex.app.data.settings.SaveImageProviderIdEdit
import com.dradedex.app.data.settings.SaveLanguageEdit
import com.dradedex.app.data.settings.SaveLastAutoThemeSuggestionTagEdit
import com.dradedex.app.data.settings.SavePersonaSettingsEdit
import com.dradedex.app.data.settings.SettingsRepository
import com.dradedex.app.data.settings.applyAutoThemeSuggestionEnabled
import com.dradedex.app.data.settings.applyBackgroundIntensity
import com.dradedex.app.data.settings.applyCharacterCreativePresetAffectsPersona
import com.dradedex.app.data.settings.characterFlagEdit
import com.dradedex.app.data.settings.searchSettingsEdit
import com.dradedex.app.data.settings.selectedModelEdit
import com.dradedex.app.data.settings.streamEnabledEdit
import com.dradedex.app.data.settings.themeModeEdit
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.manager.LanguageManager
import com.dradedex.app.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The defaults hold until the collectors fill the state in; language is overridden at
 * construction.
 */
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

/**
 * The container supplies the repositories, the network clients and the background store used
 * below.
 */
class SettingsViewModel(internal val container: AppContainer) : ViewModel() {
    internal val settingsRepository = container.settingsRepository
    internal val modelRepository = container.modelRepository
    internal val providerAccountService = container.providerAccountService

    // The language starts as the one the activity was created in, so the first composition does
    // not hand a default to LanguageManager before the settings flow emits.
    internal val _uiState = MutableStateFlow(SettingsUiState(language = LanguageManager.storedLanguage(container.context)))
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    // distinctUntilChanged lets collectors react only to a new language, not to every settings
    // change.
    val language: Flow<String> = settingsRepository.settingsFlow.map { it.language }.distinctUntilChanged()

    /** The characters, for naming the ones settings refer to. */
    val characters: Flow<List<CharacterCardEntity>> = container.characterRepository.observeAll()

    init {
        // The view model itself is passed to the collector, which receives every settings emission
        // for as long as the scope lives.
        viewModelScope.launch { settingsRepository.settingsFlow.collect(SettingsSnapshotCollector(this@SettingsViewModel)) }
        // Each emission of the saved provider list goes to this collector.
        viewModelScope.launch { modelRepository.observeAll().collect(SettingsActiveModelCollector(this@SettingsViewModel)) }
        viewModelScope.launch {
            modelRepository.observeModels().collect { models ->
                _uiState.update { it.copy(providerModels = models.groupBy({ model -> model.providerId }, { model -> model.name })) }
            }
        }
    }

    // Fire-and-forget: callers are not told when the write finishes, and state changes only when
    // settingsFlow emits the result.
    private fun edit(edit: PreferencesEdit) {
        viewModelScope.launch { settingsRepository.update(edit) }
    }

    fun markAutoThemeSuggestionShown(tag: String) = edit(SaveLastAutoThemeSuggestionTagEdit(tag))
    // The lambda receives the edit target and applies the flag to it with the helper.
    fun setAutoThemeSuggestionEnabled(enabled: Boolean) = edit { applyAutoThemeSuggestionEnabled(it, enabled) }
    // Same as setAutoThemeSuggestionEnabled, under the screen's callback name.
    fun onAutoThemeSuggestionEnabledChange(enabled: Boolean) = setAutoThemeSuggestionEnabled(enabled)
    fun setThemeMode(mode: ThemeMode) = edit(themeModeEdit(mode))
    // Same as setThemeMode, under the screen's callback name.
    fun onThemeModeChange(mode: ThemeMode) = setThemeMode(mode)

    /** MainActivity hands the saved language to LanguageManager, which restarts the activity in it. */
    fun onLanguageChange(language: String) = edit(SaveLanguageEdit(language))
    // The flag is stored per character id, so each character keeps its own value.
    fun setCharacterCreativePresetEnabled(characterId: String, enabled: Boolean) =
        edit(SaveCharacterCreativePresetEnabledEdit(characterId, enabled))
    fun setCharacterCreativePresetAffectsPersona(characterId: String, enabled: Boolean) =
        edit { applyCharacterCreativePresetAffectsPersona(it, characterId, enabled) }
    fun updateCreativePresetText(text: String) = edit(SaveCreativePresetTextEdit(text))

    // Voice fields live on the character row, not in settings; ChatVoice.synthesize reads them
    // from there.
    fun updateCharacterVoicePresets(characterId: String, elevenLabsVoiceId: String, openAiVoicePreset: String) {
        viewModelScope.launch { container.characterRepository.updateVoicePresets(characterId, elevenLabsVoiceId, openAiVoicePreset) }
    }

    // Uses the same helper as updateCharacterPersonaImageEnabled; only the settings key differs.
    fun updateCharacterPersonaResponseEnabled(characterId: String, enabled: Boolean) =
        edit(characterFlagEdit(SettingsRepository.KEY_CHARACTER_PERSONA_RESPONSE_ENABLED, characterId, enabled))
    fun updateCharacterPersonaImageEnabled(characterId: String, enabled: Boolean) =
        edit(characterFlagEdit(SettingsRepository.KEY_CHARACTER_PERSONA_IMAGE_ENABLED, characterId, enabled))
    fun onBackgroundIntensityChange(intensity: String) = edit { applyBackgroundIntensity(it, intensity) }
    fun onImageModelNameChange(name: String) = edit(SaveImageModelNameEdit(name))
    fun onImageProviderChange(providerId: Long) = edit(SaveImageProviderIdEdit(providerId))
    fun onSelectedModelChange(model: String) = edit(selectedModelEdit(model))
    fun savePersonaSettings(enabled: Boolean, prompt: String) = edit(SavePersonaSettingsEdit(enabled, prompt))
    fun saveSearchSettings(url: String, key: String, independentMode: Boolean) = edit(searchSettingsEdit(url, key, independentMode))
    fun toggleStream(enabled: Boolean) = edit(streamEnabledEdit(enabled))

    fun loadElevenLabsVoices() {
        viewModelScope.launch {
            // Reads the stored URL and key once; edits not yet saved are not used.
            val settings = settingsRepository.current()
            // On failure the voice list keeps its previous value and the error is only logged.
            runCatching { container.ttsClient.listVoices(settings.elevenLabsBaseUrl, settings.elevenLabsApiKey) }
                .onSuccess { voices -> _uiState.update { it.copy(elevenLabsVoices = voices) } }
                .onFailure { Log.w("SettingsVM", "ElevenLabs voices failed", it) }
        }
    }

    // Providers: the saved OpenAI-compatible endpoints of modelRepository.
    fun addProvider(name: String, baseUrl: String, apiKey: String) {
        // Name, URL and key are trimmed, so pasted whitespace is not stored.
        viewModelScope.launch { modelRepository.add(name.trim(), baseUrl.trim(), apiKey.trim()) }
    }

    fun updateProvider(provider: SavedModelEntity) {
        viewModelScope.launch { modelRepository.update(provider) }
    }

    fun activateProvider(provider: SavedModelEntity) {
        // Only the id is passed, and the repository decides which provider becomes active.
        viewModelScope.launch { modelRepository.activate(provider.id) }
    }

    fun deleteProvider(provider: SavedModelEntity) {
        viewModelScope.launch { modelRepository.delete(provider.id) }
    }

    /** Asks the provider for its model list, which is what a working key and URL can do. */
    fun testProvider(provider: SavedModelEntity, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            // Uses the current timeout from state; on success the message carries the number of
            // models returned.
            runCatching { container.providerClient.listModels(provider.baseUrl, provider.apiKey, _uiState.value.timeoutSeconds) }
                .onSuccess { onResult("连接成功 · ${it.size} 个模型可用") }
                .onFailure { onResult("连接失败：${it.message}") }
        }
    }

    /** Stores the provider's model list and its count; the card's edits were saved just before. */
    fun fetchModels(provider: SavedModelEntity, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            // distinct drops duplicate names, so ["a", "a", "b"] is stored and counted as 2
            // models.
            runCatching { container.providerClient.listModels(provider.baseUrl, provider.apiKey, _uiState.value.timeoutSeconds).distinct() }
                .onSuccess { names ->
                    modelRepository.replaceModels(provider.id, names)
                    // The row is read again so the count update builds on the stored edits; if the
                    // row is not found, the passed object is used instead.
                    val saved = modelRepository.getById(provider.id) ?: provider
                    // Records the count and the refresh time on the provider row, next to the
                    // stored names.
                    modelRepository.update(saved.copy(modelCount = names.size, lastRefreshAt = System.currentTimeMillis()))
                    onResult("已拉取 ${names.size} 个模型")
                }
                .onFailure { onResult("拉取失败：${it.message}") }
        }
    }

    /** The global background, chosen on the appearance page. */
    fun setGlobalBackground(uri: Uri) {
        // The image at the uri is saved for the global target.
        viewModelScope.launch { container.backgroundStore.saveFromUri(BackgroundTarget.Global, uri) }
    }

    fun clearGlobalBackground() {
        viewModelScope.launch { container.backgroundStore.clear(BackgroundTarget.Global) }
    }

    fun queryAccount(provider: SavedModelEntity, onResult: (Result<ProviderAccountInfo>) -> Unit) {
        // Runs the account query in viewModelScope and passes the Result on to the callback
        // unchanged.
        viewModelScope.launch { queryProviderAccount(provider, onResult) }
    }

    /** Runs one search with the given provider settings; the answer is the result count and first title. */
    fun testWebSearch(url: String, key: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            // Searches for the fixed term "Hana". The message gives the result count, followed by
            // the first title when there is one; an empty result shows 0 and no title.
            runCatching { container.webSearchClient.search(url.trim(), key.trim(), "Hana") }
                .onSuccess { results -> onResult("搜索正常 · ${results.size} 条结果${results.firstOrNull()?.let { "：${it.title}" }.orEmpty()}") }
                .onFailure { onResult("搜索失败：${it.message}") }
        }
    }
}
