/*
 * Enumerates the five settings pages, with MAIN declared first.
 */
package com.dradedex.app.ui.settings

enum class SettingsPage { MAIN, API_MGMT, APPEARANCE, SEARCH, MEMORY }
