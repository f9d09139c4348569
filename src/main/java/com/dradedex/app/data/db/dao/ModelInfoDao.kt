/*
 * Gives Room access to fetched models, grouped by provider and then sorted by name. Favorites are
 * a flag on the same rows.
 */
package com.dradedex.app.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.dradedex.app.data.db.entity.ModelInfo
import kotlinx.coroutines.flow.Flow

@Dao
interface ModelInfoDao {
    @Query("SELECT * FROM models ORDER BY providerId ASC, name ASC")
    fun observeAll(): Flow<List<ModelInfo>>

    @Query("SELECT * FROM models WHERE isFavorite = 1 ORDER BY name ASC")
    fun observeFavorites(): Flow<List<ModelInfo>>

    @Query("SELECT * FROM models WHERE providerId = :providerId ORDER BY name ASC")
    suspend fun getForProvider(providerId: Long): List<ModelInfo>

    /**
     * Upsert replaces rows whose id already exists, so each row's isFavorite becomes whatever the
     * passed ModelInfo holds.
     */
    @Upsert
    suspend fun upsertAll(models: List<ModelInfo>)

    /**
     * Flips the flag in SQL, so no read is needed first and calling it twice restores the original
     * value.
     */
    @Query("UPDATE models SET isFavorite = NOT isFavorite WHERE id = :id")
    suspend fun toggleFavorite(id: String)

    @Query("DELETE FROM models WHERE providerId = :providerId")
    suspend fun deleteForProvider(providerId: Long)

    @Query("DELETE FROM models")
    suspend fun deleteAll()
}
