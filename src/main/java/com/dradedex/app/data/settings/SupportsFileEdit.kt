/*
 * Builds an edit that stores the file-support flag unchanged under its key.
 */
package com.dradedex.app.data.settings

internal fun supportsFileEdit(value: Boolean): PreferencesEdit =
    { preferences ->
        preferences[SettingsRepository.KEY_SUPPORTS_FILE] = value
    }
