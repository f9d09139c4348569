package com.dradedex.app.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One message of a conversation. role is "user", "assistant" or "system"; completionStatus is
 * "finished", "error" or "streaming". attachments holds the JSON list of the message's attachments.
 */
@Entity(tableName = "messages", indices = [Index("conversationId")])
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: String,
    val role: String,
    val text: String,
    val completionStatus: String = "finished",
    val thinkingContent: String? = null,
    val thinkingDuration: Long? = null,
    val speakerCharacterId: String? = null,
    val attachments: String = "",
    val audioPath: String? = null,
    val isFavorite: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
)
