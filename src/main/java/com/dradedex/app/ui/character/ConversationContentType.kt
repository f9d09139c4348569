package com.dradedex.app.ui.character

import com.dradedex.app.data.db.entity.ConversationEntity

// Default per-item value for the conversation list: always null.
class ConversationContentType : Function1<ConversationEntity, Any?> {
    override fun invoke(item: ConversationEntity): Any? {
        // Every item gets the same null, so this value never tells items apart.
        return null
    }
}
