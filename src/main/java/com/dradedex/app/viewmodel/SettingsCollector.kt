/*
 * Projects each settings snapshot onto the chat view model's UI state. It first checks the
 * selected model name against two keyword lists to decide whether vision and tool support can be
 * assumed. It then copies the settings fields in one update, widening the file and image flags
 * when vision is detected.
 */
package com.dradedex.app.viewmodel

import android.util.Log
import com.dradedex.app.data.settings.SettingsData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsCollector(private val viewModel: ChatViewModel) : FlowCollector<SettingsData> {
  override suspend fun emit(settings: SettingsData) {
      try {
          val modelSupportsVision = detectModelCapability(settings.selectedModel, multimodalModelKeywords())
          val modelSupportsTools = detectModelCapability(settings.selectedModel, toolCapableModelKeywords())

          viewModel._uiState.update { prev ->
              prev.copy(
                  selectedModel = settings.selectedModel,
                  timeoutSeconds = settings.timeoutSeconds,
                  quickPhrases = settings.quickPhrases,
                  supportsFile = settings.supportsFile || modelSupportsVision,
                  supportsImage = settings.supportsImage || modelSupportsVision,
                  // A separate vision model is usable only when all of its connection fields are filled in
                  visionConfigured = settings.visionBaseUrl.isNotBlank() &&
                      settings.visionApiKey.isNotBlank() &&
                      settings.visionModelName.isNotBlank(),
                  webSearchEnabled = settings.webSearchEnabled,
                  supportsImageOverride = modelSupportsVision,
                  supportsImageToolOverride = modelSupportsTools,
                  personaEnabled = settings.personaEnabled,
                  personaPrompt = settings.personaPrompt,
                  streamEnabled = settings.streamEnabled,
                  backgroundIntensity = settings.backgroundIntensity,
                  characterStoryStates = settings.characterStoryStates,
                  characterStoryLogs = settings.characterStoryLogs,
              )
          }
      } catch (e: Exception) {
          // A failure drops only this snapshot. The UI state keeps its earlier values, and
          // collection goes on with the next snapshot.
          Log.e("ChatVM", "settingsFlow collect error", e)
      }
  }

}
