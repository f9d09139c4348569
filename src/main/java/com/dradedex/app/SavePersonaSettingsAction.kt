/*
 * Forwards the auto-search flag and custom prompt, in that order, to
 * SettingsViewModel.savePersonaSettings as one function.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.SettingsViewModel

internal class SavePersonaSettingsAction(private val viewModel: SettingsViewModel) : (Boolean, String) -> Unit {
    override fun invoke(autoSearch: Boolean, customPrompt: String) {
        viewModel.savePersonaSettings(autoSearch, customPrompt)
    }
}
