/*
 * A no-argument callback that asks the chat view model to toggle web search on or off.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.ChatViewModel

internal class ToggleWebSearchAction(
    private val chatViewModel: ChatViewModel
) : Function0<Unit> {
    override fun invoke() {
        chatViewModel.toggleWebSearch()
    }
}
