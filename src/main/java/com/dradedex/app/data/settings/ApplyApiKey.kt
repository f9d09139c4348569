/*
 * Stores the API key after normalizeSecret and leaves other preferences in the edit unchanged.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyApiKey(preferences: MutablePreferences, apiKey: String) {
    preferences[SettingsRepository.KEY_API_KEY] = normalizeSecret(apiKey)
}
