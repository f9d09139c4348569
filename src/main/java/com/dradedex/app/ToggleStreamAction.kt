/*
 * Passes the requested streaming flag to SettingsViewModel.toggleStream through a one-Boolean
 * function value.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.SettingsViewModel

internal class ToggleStreamAction(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.toggleStream(enabled)
    }
}
