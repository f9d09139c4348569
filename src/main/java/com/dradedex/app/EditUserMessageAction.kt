/*
 * A two-argument callback that passes a user message entity and its replacement text straight to
 * the chat view model's edit method.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.viewmodel.ChatViewModel

internal class EditUserMessageAction(
    private val chatViewModel: ChatViewModel
) : Function2<ChatMessageEntity, String, Unit> {
    override fun invoke(message: ChatMessageEntity, newContent: String) {
        chatViewModel.editUserMessage(message, newContent)
    }
}
