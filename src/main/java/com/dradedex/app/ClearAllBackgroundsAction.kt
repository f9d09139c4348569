/*
 * A no-argument callback that asks the chat view model to clear all backgrounds.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.ChatViewModel

internal class ClearAllBackgroundsAction(
    private val chatViewModel: ChatViewModel
) : Function0<Unit> {
    override fun invoke() {
        chatViewModel.clearAllBackgrounds()
    }
}
