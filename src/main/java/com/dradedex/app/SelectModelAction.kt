/*
 * A String callback that forwards the chosen model identifier to the settings view model's
 * selected-model handler.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.SettingsViewModel

internal class SelectModelAction(
    private val settingsViewModel: SettingsViewModel
) : Function1<String, Unit> {
    override fun invoke(model: String) {
        settingsViewModel.onSelectedModelChange(model)
    }
}
