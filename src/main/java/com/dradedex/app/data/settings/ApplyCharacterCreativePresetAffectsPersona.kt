/*
 * Sets one character's flag inside a single serialized map preference and keeps every other
 * character's flag.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyCharacterCreativePresetAffectsPersona(
    p: MutablePreferences,
    characterId: String,
    enabled: Boolean
) {
    // A missing preference is passed to the parser as an empty string.
    val current = SettingsRepository.parseCharacterFlags(p[SettingsRepository.KEY_CHARACTER_CREATIVE_PRESET_AFFECTS_PERSONA].orEmpty()).toMutableMap()
    // An existing entry for the same id is replaced, not duplicated.
    current[characterId] = enabled
    p[SettingsRepository.KEY_CHARACTER_CREATIVE_PRESET_AFFECTS_PERSONA] =
        SettingsRepository.serializeCharacterFlags(current)
}
