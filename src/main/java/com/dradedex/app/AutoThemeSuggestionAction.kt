/*
 * Wraps the settings view model as a Boolean callback, passing each auto theme suggestion toggle
 * through unchanged.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.SettingsViewModel

internal class AutoThemeSuggestionAction(
    private val settingsViewModel: SettingsViewModel
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        settingsViewModel.onAutoThemeSuggestionEnabledChange(enabled)
    }
}
