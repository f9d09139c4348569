package com.dradedex.app.ui.image

import com.dradedex.app.viewmodel.ImageConversationItem

/**
 * Binds both the item and its image path, so the callback receives them together.
 */
internal class ContinueFromImageAction(
    private val onContinueFromImage: (ImageConversationItem, String) -> Unit,
    private val message: ImageConversationItem,
    private val path: String,
) : () -> Unit {
    override fun invoke() {
        onContinueFromImage(message, path)
    }
}
