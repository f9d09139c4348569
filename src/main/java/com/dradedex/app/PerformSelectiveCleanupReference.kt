package com.dradedex.app

import com.dradedex.app.viewmodel.ChatViewModel

internal class PerformSelectiveCleanupReference(
    private val chatViewModel: ChatViewModel
) : Function4<Boolean, Boolean, Boolean, Boolean, Unit> {
    /**
     * The four flags are passed on in the same order they arrive.
     */
    override fun invoke(option1: Boolean, option2: Boolean, option3: Boolean, option4: Boolean) {
        chatViewModel.performSelectiveCleanup(option1, option2, option3, option4)
    }
}
