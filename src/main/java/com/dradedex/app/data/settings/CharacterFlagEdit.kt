package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.Preferences

/**
 * Sets one character's flag in the JSON map of character id to flag stored under key; the other
 * characters' flags stay as they are.
 */
internal fun characterFlagEdit(key: Preferences.Key<String>, characterId: String, enabled: Boolean): PreferencesEdit =
    { p ->
        val flags = SettingsRepository.parseCharacterFlags(p[key].orEmpty()) + (characterId to enabled)
        p[key] = SettingsRepository.serializeCharacterFlags(flags)
    }
