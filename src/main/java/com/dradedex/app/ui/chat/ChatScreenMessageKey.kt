/*
 * Key selector that returns the message id, so each message is identified by its id rather than by
 * its position.
 */
package com.dradedex.app.ui.chat

import com.dradedex.app.data.db.entity.ChatMessageEntity

internal object ChatScreenMessageKey : (ChatMessageEntity) -> Any? {
    override fun invoke(message: ChatMessageEntity): Any = message.id
}
