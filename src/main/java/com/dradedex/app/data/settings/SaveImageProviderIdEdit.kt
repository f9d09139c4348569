/*
 * Saves the image provider id, clamping negative values to zero, so -1 becomes 0 while other ids
 * pass through.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveImageProviderIdEdit(
  private val providerId: Long,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p: MutablePreferences) {
    p[SettingsRepository.KEY_IMAGE_PROVIDER_ID] = providerId.coerceAtLeast(0L)
  }
}
