/*
 * Gives Room access to memory entries. The live list hides archived entries and puts pinned ones
 * first, then the newest updates; getAll returns every entry in id order.
 */
package com.dradedex.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryDao {
    @Query("SELECT * FROM memory_entries WHERE isArchived = 0 ORDER BY isPinned DESC, updatedAt DESC")
    fun observeActive(): Flow<List<MemoryEntryEntity>>

    @Query("SELECT * FROM memory_entries ORDER BY id ASC")
    suspend fun getAll(): List<MemoryEntryEntity>

    /**
     * Returns the row id that autoGenerate assigned to an entry passed with id 0.
     */
    @Insert
    suspend fun insert(entry: MemoryEntryEntity): Long

    @Update
    suspend fun update(entry: MemoryEntryEntity)

    @Query("DELETE FROM memory_entries WHERE id = :id")
    suspend fun delete(id: Long)
}
