package com.dradedex.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A model fetched from a provider; id is "<providerId>:<name>". */
@Entity(tableName = "models")
data class ModelInfo(
    @PrimaryKey val id: String,
    val providerId: Long,
    val name: String,
    val isFavorite: Boolean = false,
)
