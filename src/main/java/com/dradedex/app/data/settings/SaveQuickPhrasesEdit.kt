/*
 * Saves quick phrases as one newline-joined string after trimming each one, dropping blanks and
 * removing duplicates while keeping first-seen order.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveQuickPhrasesEdit(
  private val phrases: List<String>,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // For example, [" hi", "hi ", ""] becomes "hi".
    val cleaned = phrases
      .map { it.trim() }
      .filter { it.isNotBlank() }
      .distinct()
    preferences[SettingsRepository.KEY_QUICK_PHRASES] = cleaned.joinToString(separator = "\n")
  }
}
