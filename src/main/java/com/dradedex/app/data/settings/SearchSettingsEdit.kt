/*
 * Builds one edit that stores the search URL and key, both whitespace-trimmed, plus the mode flag.
 */
package com.dradedex.app.data.settings

internal fun searchSettingsEdit(
    url: String,
    key: String,
    mode: Boolean,
): PreferencesEdit =
    { p ->
        p[SettingsRepository.KEY_SEARCH_URL] = url.trim()
        p[SettingsRepository.KEY_SEARCH_KEY] = key.trim()
        p[SettingsRepository.KEY_SEARCH_MODE] = mode
    }
