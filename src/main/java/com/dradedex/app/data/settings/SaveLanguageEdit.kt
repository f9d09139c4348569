/*
 * Writes the language code to preferences exactly as given, with no trimming or validation applied
 * here.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveLanguageEdit(
  private val languageCode: String,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[SettingsRepository.KEY_LANGUAGE] = languageCode
  }
}
