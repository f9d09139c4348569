/*
 * Gives Room access to saved providers in id order, plus an active flag that activate moves
 * between rows.
 */
package com.dradedex.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dradedex.app.data.db.entity.SavedModelEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedModelDao {
    @Query("SELECT * FROM saved_models ORDER BY id ASC")
    fun observeAll(): Flow<List<SavedModelEntity>>

    @Query("SELECT * FROM saved_models ORDER BY id ASC")
    suspend fun getAll(): List<SavedModelEntity>

    @Query("SELECT * FROM saved_models WHERE id = :id")
    suspend fun getById(id: Long): SavedModelEntity?

    @Query("SELECT * FROM saved_models WHERE isActive = 1 LIMIT 1")
    suspend fun getActive(): SavedModelEntity?

    @Insert
    suspend fun insert(model: SavedModelEntity): Long

    @Update
    suspend fun update(model: SavedModelEntity)

    /**
     * Sets isActive on every row to the result of id = :id, so the chosen row gets 1 and all
     * others get 0 in one statement. An unknown id leaves no row active.
     */
    @Query("UPDATE saved_models SET isActive = (id = :id)")
    suspend fun activate(id: Long)

    @Query("DELETE FROM saved_models WHERE id = :id")
    suspend fun delete(id: Long)
}
