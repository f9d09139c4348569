/*
 * Forwards name, key and auto-search flag, in that order, to SettingsViewModel.saveSearchSettings
 * through a function value.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.SettingsViewModel

internal class SaveSearchSettingsAction(private val viewModel: SettingsViewModel) : (String, String, Boolean) -> Unit {
    override fun invoke(name: String, key: String, autoSearch: Boolean) {
        viewModel.saveSearchSettings(name, key, autoSearch)
    }
}
