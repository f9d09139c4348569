/*
 * Stores the auto theme suggestion flag as a Boolean preference, overwriting any earlier value.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyAutoThemeSuggestionEnabled(p: MutablePreferences, enabled: Boolean) {
    p[SettingsRepository.KEY_AUTO_THEME_SUGGESTION_ENABLED] = enabled
}
