/*
 * Forwards a model name to ChatViewModel.toggleModelFavorite through a one-string function value.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.ChatViewModel

private class ToggleModelFavoriteAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.toggleModelFavorite(name)
    }
}
