/*
 * Writes the story-state migration version into preferences, clamping negative input to zero, so
 * -3 is stored as 0.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCharacterStoryStateMigrationVersionEdit(
  private val version: Int,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p: MutablePreferences) {
    p[SettingsRepository.KEY_CHARACTER_STORY_STATE_MIGRATION_VERSION] = version.coerceAtLeast(0)
  }
}
