/*
 * Prepends a story log entry to one character's list inside a single serialized map that holds
 * every character's logs.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyCharacterStoryLog(p: MutablePreferences, characterId: String, entry: CharacterStoryLogEntry) {
    val current = SettingsRepository.parseCharacterStoryLogs(p[SettingsRepository.KEY_CHARACTER_STORY_LOGS].orEmpty()).toMutableMap()
    // A character with no log yet starts from an empty list.
    val updated = current[characterId].orEmpty().toMutableList()
    // Newest entry first; only the latest 50 are kept per character.
    updated.add(0, entry)
    // With 50 entries already stored, adding one still leaves 50, because the oldest entry is
    // dropped.
    current[characterId] = updated.take(50)
    p[SettingsRepository.KEY_CHARACTER_STORY_LOGS] = SettingsRepository.serializeCharacterStoryLogs(current)
}
