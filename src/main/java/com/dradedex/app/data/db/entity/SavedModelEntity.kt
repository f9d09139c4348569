package com.dradedex.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved provider: an OpenAI-compatible endpoint with its key; at most one is active. */
@Entity(tableName = "saved_models")
data class SavedModelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val baseUrl: String,
    val apiKey: String,
    val isActive: Boolean = false,
    val modelCount: Int = 0,
    val lastRefreshAt: Long = 0,
)
