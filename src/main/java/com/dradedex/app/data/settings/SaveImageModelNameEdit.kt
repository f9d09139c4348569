/*
 * Saves the image model name with surrounding whitespace trimmed, so an all-blank name is stored
 * as an empty string.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveImageModelNameEdit(
  private val modelName: String,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p: MutablePreferences) {
    p[SettingsRepository.KEY_IMAGE_MODEL_NAME] = modelName.trim()
  }
}
