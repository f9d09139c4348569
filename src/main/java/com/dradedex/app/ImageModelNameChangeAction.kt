/*
 * Forwards an image model name unchanged to SettingsViewModel.onImageModelNameChange as a
 * one-string function.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.SettingsViewModel

internal class ImageModelNameChangeAction(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onImageModelNameChange(name)
    }
}
