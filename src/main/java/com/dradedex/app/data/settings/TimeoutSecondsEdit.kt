/*
 * Builds an edit that stores the timeout clamped to 5..300, so 2 becomes 5 and 600 becomes 300.
 */
package com.dradedex.app.data.settings

internal fun timeoutSecondsEdit(seconds: Int): PreferencesEdit =
    { preferences ->
        preferences[SettingsRepository.KEY_TIMEOUT_SECONDS] = seconds.coerceIn(5, 300)
    }
