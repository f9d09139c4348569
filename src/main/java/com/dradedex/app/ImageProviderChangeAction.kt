/*
 * Forwards a provider id to SettingsViewModel.onImageProviderChange, exposed as a function taking
 * one Long.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.SettingsViewModel

internal class ImageProviderChangeAction(private val viewModel: SettingsViewModel) : (Long) -> Unit {
    override fun invoke(providerId: Long) {
        viewModel.onImageProviderChange(providerId)
    }
}
