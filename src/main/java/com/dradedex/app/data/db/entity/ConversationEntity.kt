package com.dradedex.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A conversation. characterId is null for a normal chat; conversationType is "normal", "character"
 * or "group" (participantCharacterIds then holds a comma-separated id list). The generation
 * settings apply to the requests sent in this conversation.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String,
    val characterId: String? = null,
    val conversationType: String = "normal",
    val participantCharacterIds: String? = null,
    val isPinned: Boolean = false,
    val systemPrompt: String = "",
    val model: String = "",
    val temperature: Float = 0.8f,
    val topP: Float = 1f,
    val maxTokens: Int = 4096,
    val contextWindow: Int = 20,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
