package com.dradedex.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** A character card: who the assistant plays, how it opens a chat and how it sounds. */
@Entity(tableName = "characters")
data class CharacterCardEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val avatarUrl: String = "",
    val avatarGlyph: String = "",
    val description: String = "",
    val greeting: String = "",
    val scenario: String = "",
    val systemPrompt: String = "",
    val userPersona: String = "",
    val tags: String = "",
    val modelId: String = "",
    val temperature: Float = 0.8f,
    val elevenLabsVoiceId: String = "",
    val openAiVoicePreset: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
