/*
 * Passes a chosen chat message to ChatViewModel.editMessageToInput, wrapped as a one-argument
 * function for UI callbacks.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.viewmodel.ChatViewModel

private class EditMessageToInputAction(private val viewModel: ChatViewModel) : (ChatMessageEntity) -> Unit {
    override fun invoke(message: ChatMessageEntity) {
        viewModel.editMessageToInput(message)
    }
}
