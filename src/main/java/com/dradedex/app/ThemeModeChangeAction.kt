/*
 * A callback that forwards the chosen ThemeMode value unchanged to the settings view model's theme
 * mode handler.
 */
package com.dradedex.app

import com.dradedex.app.ui.theme.ThemeMode
import com.dradedex.app.viewmodel.SettingsViewModel

internal class ThemeModeChangeAction(
    private val settingsViewModel: SettingsViewModel
) : Function1<ThemeMode, Unit> {
    override fun invoke(themeMode: ThemeMode) {
        settingsViewModel.onThemeModeChange(themeMode)
    }
}
