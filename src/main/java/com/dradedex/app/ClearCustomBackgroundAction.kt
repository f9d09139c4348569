/*
 * A no-argument function that always asks ChatViewModel to clear the custom background of the
 * Global target.
 */
package com.dradedex.app

import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.viewmodel.ChatViewModel

private class ClearCustomBackgroundAction(private val chatViewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        chatViewModel.clearCustomBackground(BackgroundTarget.Global)
    }
}
