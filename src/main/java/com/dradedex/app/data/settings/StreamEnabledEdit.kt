/*
 * Builds an edit that stores the stream flag exactly as given.
 */
package com.dradedex.app.data.settings

internal fun streamEnabledEdit(value: Boolean): PreferencesEdit =
    { p ->
        p[SettingsRepository.KEY_STREAM_ENABLED] = value
    }
