/*
 * Writes the persona enabled flag and the trimmed prompt in one transform, so both change within
 * the same preferences edit.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SavePersonaSettingsEdit(
  private val enabled: Boolean,
  private val prompt: String,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p: MutablePreferences) {
    p[SettingsRepository.KEY_PERSONA_ENABLED] = enabled
    p[SettingsRepository.KEY_PERSONA_PROMPT] = prompt.trim()
  }
}
