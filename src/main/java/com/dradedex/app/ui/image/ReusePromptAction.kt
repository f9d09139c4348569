/*
 * Binds one `message` to `onReusePrompt` as a no-argument click handler.
 */
package com.dradedex.app.ui.image

import com.dradedex.app.viewmodel.ImageConversationItem

internal class ReusePromptAction(
    private val onReusePrompt: (ImageConversationItem) -> Unit,
    private val message: ImageConversationItem,
) : () -> Unit {
    override fun invoke() {
        onReusePrompt(message)
    }
}
