package com.dradedex.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One entry of the memory bank, kept in the memory bank's own database file. */
@Entity(tableName = "memory_entries")
data class MemoryEntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val content: String,
    val type: String = "fact",
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val sourceCharacterId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
