/*
 * Orders chat message entities by ascending timestamp through compareValues, so earlier messages
 * sort first.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.ChatMessageEntity

internal class MessageTimestampComparator : Comparator<ChatMessageEntity> {
    override fun compare(
        a: ChatMessageEntity,
        b: ChatMessageEntity
    ): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
