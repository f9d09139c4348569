package com.dradedex.app

import com.dradedex.app.viewmodel.ChatViewModel

internal class PerformSelectiveCleanupAction(
    private val chatViewModel: ChatViewModel
) : Function4<Boolean, Boolean, Boolean, Boolean, Unit> {
    /**
     * The four flags are passed on in the same order they arrive.
     */
    override fun invoke(clearAllConversations: Boolean, clearMessages: Boolean, clearModelCache: Boolean, clearBackground: Boolean) {
        chatViewModel.performSelectiveCleanup(clearAllConversations, clearMessages, clearModelCache, clearBackground)
    }
}
