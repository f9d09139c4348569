/*
 * Builds one edit that writes the vision base URL, key and model name together.
 */
package com.dradedex.app.data.settings

/**
 * The base URL is trimmed and then loses its trailing slashes, so " api// " is stored as "api";
 * the key goes through normalizeSecret.
 */
internal fun visionSettingsEdit(
    baseUrl: String,
    apiKey: String,
    modelName: String,
): PreferencesEdit =
    { preferences ->
        preferences[SettingsRepository.KEY_VISION_BASE_URL] = baseUrl.trim().trimEnd('/')
        preferences[SettingsRepository.KEY_VISION_API_KEY] = normalizeSecret(apiKey)
        preferences[SettingsRepository.KEY_VISION_MODEL_NAME] = modelName.trim()
    }
