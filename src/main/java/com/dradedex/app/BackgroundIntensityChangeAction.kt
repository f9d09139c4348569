/*
 * Forwards a background intensity string, unparsed, to
 * SettingsViewModel.onBackgroundIntensityChange through a function-typed object.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.SettingsViewModel

internal class BackgroundIntensityChangeAction(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(intensity: String) {
        viewModel.onBackgroundIntensityChange(intensity)
    }
}
