/*
 * Writes the API base URL, API key, model name and language in one preferences edit, trimming the
 * URL and model and passing the key through normalizeSecret.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyAllSettings(
    preferences: MutablePreferences,
    apiBaseUrl: String,
    apiKey: String,
    selectedModel: String,
    language: String
) {
    preferences[SettingsRepository.KEY_API_BASE_URL] = apiBaseUrl.trim().trimEnd(*charArrayOf())
    preferences[SettingsRepository.KEY_API_KEY] = normalizeSecret(apiKey)
    preferences[SettingsRepository.KEY_SELECTED_MODEL] = selectedModel.trim()
    // The language is stored exactly as given, without trimming.
    preferences[SettingsRepository.KEY_LANGUAGE] = language
}
