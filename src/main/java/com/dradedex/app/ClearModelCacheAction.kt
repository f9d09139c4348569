/*
 * A no-argument callback that asks the chat view model to clear its model cache.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.ChatViewModel

internal class ClearModelCacheAction(
    private val chatViewModel: ChatViewModel
) : Function0<Unit> {
    override fun invoke() {
        chatViewModel.clearModelCache()
    }
}
