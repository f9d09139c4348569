/*
 * Copies the base URL, key and model from an ApiSettings into the edit; unlike applyAllSettings,
 * it leaves the language preference untouched.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyApiSettings(preferences: MutablePreferences, settings: ApiSettings) {
    preferences[SettingsRepository.KEY_API_BASE_URL] = settings.baseUrl.trim().trimEnd(*charArrayOf())
    preferences[SettingsRepository.KEY_API_KEY] = normalizeSecret(settings.apiKey)
    preferences[SettingsRepository.KEY_SELECTED_MODEL] = settings.modelName.trim()
}
