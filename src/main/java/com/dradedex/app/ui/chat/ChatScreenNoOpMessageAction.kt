/*
 * Message callback that ignores its argument and does nothing.
 */
package com.dradedex.app.ui.chat

import com.dradedex.app.data.db.entity.ChatMessageEntity

internal object ChatScreenNoOpMessageAction : (ChatMessageEntity) -> Unit {
    override fun invoke(message: ChatMessageEntity) = Unit
}
