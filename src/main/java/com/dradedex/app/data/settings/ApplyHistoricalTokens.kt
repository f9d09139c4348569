/*
 * Adds tokens to a running Long total, starting from 0 when none is stored.
 */
package com.dradedex.app.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyHistoricalTokens(preferences: MutablePreferences, tokens: Int) {
    val current = preferences[SettingsRepository.KEY_HISTORICAL_TOKENS] ?: 0L
    // A negative tokens value lowers the total.
    preferences[SettingsRepository.KEY_HISTORICAL_TOKENS] = current + tokens
}
