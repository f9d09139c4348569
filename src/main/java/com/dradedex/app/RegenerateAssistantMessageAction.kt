/*
 * A callback that passes an assistant message entity to the chat view model so that the reply is
 * regenerated.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.viewmodel.ChatViewModel

internal class RegenerateAssistantMessageAction(
    private val chatViewModel: ChatViewModel
) : Function1<ChatMessageEntity, Unit> {
    override fun invoke(message: ChatMessageEntity) {
        chatViewModel.regenerateAssistantMessage(message)
    }
}
