/*
 * Stores the base URL with only surrounding whitespace trimmed.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyBaseUrl(preferences: MutablePreferences, baseUrl: String) {
    preferences[SettingsRepository.KEY_API_BASE_URL] = baseUrl.trim()
}
