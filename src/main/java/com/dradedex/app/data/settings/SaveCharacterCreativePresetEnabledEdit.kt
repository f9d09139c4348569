/*
 * Updates one character's creative-preset flag inside a preferences edit by parsing the stored
 * flag string, changing that one entry and writing the whole string back.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCharacterCreativePresetEnabledEdit(
  private val characterId: String,
  private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p: MutablePreferences) {
    val flags = SettingsRepository.parseCharacterFlags(
      p[SettingsRepository.KEY_CHARACTER_CREATIVE_PRESET_ENABLED] ?: ""
    ).toMutableMap()
    // Other characters' parsed flags are kept unchanged.
    flags[characterId] = enabled
    p[SettingsRepository.KEY_CHARACTER_CREATIVE_PRESET_ENABLED] =
      SettingsRepository.serializeCharacterFlags(flags)
  }
}
