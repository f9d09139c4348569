/*
 * A String callback that passes each selected language value unchanged to the settings view
 * model's language handler.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.SettingsViewModel

internal class LanguageChangeAction(
    private val settingsViewModel: SettingsViewModel
) : Function1<String, Unit> {
    override fun invoke(language: String) {
        settingsViewModel.onLanguageChange(language)
    }
}
