/*
 * Stores one character's story state inside a preferences edit: the stored string is parsed into a
 * map, that character's entry is added or replaced, and the map is reserialized.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCharacterStoryStateEdit(
  private val characterId: String,
  private val state: CharacterStoryState,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p: MutablePreferences) {
    // An absent key is parsed from an empty string.
    val states = SettingsRepository.parseCharacterStoryStates(
      p[SettingsRepository.KEY_CHARACTER_STORY_STATES] ?: ""
    ).toMutableMap()
    states[characterId] = state
    p[SettingsRepository.KEY_CHARACTER_STORY_STATES] = SettingsRepository.serializeCharacterStoryStates(states)
  }
}
