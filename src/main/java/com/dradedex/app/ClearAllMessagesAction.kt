package com.dradedex.app

import com.dradedex.app.viewmodel.ChatViewModel

/**
 * Callback wrapper for the view model's message-only clearing action.
 */
internal class ClearAllMessagesAction(
    private val chatViewModel: ChatViewModel
) : Function0<Unit> {
    override fun invoke() {
        chatViewModel.clearAllMessagesOnly()
    }
}
