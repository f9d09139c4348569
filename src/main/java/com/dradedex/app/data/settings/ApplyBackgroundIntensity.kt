/*
 * Stores the trimmed intensity value; blank input, for example "   ", is saved as "soft".
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyBackgroundIntensity(preferences: MutablePreferences, value: String) {
    preferences[SettingsRepository.KEY_BACKGROUND_INTENSITY] = value.trim().ifBlank { "soft" }
}
