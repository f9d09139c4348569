/*
 * Builds an edit that stores the image-support flag unchanged under its key.
 */
package com.dradedex.app.data.settings

internal fun supportsImageEdit(value: Boolean): PreferencesEdit =
    { preferences ->
        preferences[SettingsRepository.KEY_SUPPORTS_IMAGE] = value
    }
