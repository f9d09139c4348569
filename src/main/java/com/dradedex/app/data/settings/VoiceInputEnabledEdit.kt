/*
 * Builds an edit that stores the voice input flag exactly as given.
 */
package com.dradedex.app.data.settings

internal fun voiceInputEnabledEdit(value: Boolean): PreferencesEdit =
    { preferences ->
        preferences[SettingsRepository.KEY_VOICE_INPUT_ENABLED] = value
    }
