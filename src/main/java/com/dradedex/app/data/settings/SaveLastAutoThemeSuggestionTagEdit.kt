/*
 * Saves the last auto theme suggestion tag, with surrounding whitespace trimmed, as a single
 * preferences value.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveLastAutoThemeSuggestionTagEdit(
  private val tag: String,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p: MutablePreferences) {
    p[SettingsRepository.KEY_LAST_AUTO_THEME_SUGGESTION_TAG] = tag.trim()
  }
}
