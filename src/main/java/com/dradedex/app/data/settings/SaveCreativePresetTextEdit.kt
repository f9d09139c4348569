/*
 * Stores the creative preset text with leading and trailing whitespace trimmed, so "  a b " is
 * saved as "a b".
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCreativePresetTextEdit(
  private val value: String,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p: MutablePreferences) {
    p[SettingsRepository.KEY_CREATIVE_PRESET_TEXT] = value.trim()
  }
}
