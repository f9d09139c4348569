/*
 * Reads and writes character cards through Room. The Flow query emits again whenever the table
 * changes, while the suspend calls read or write once.
 */
package com.dradedex.app.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.dradedex.app.data.db.entity.CharacterCardEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CharacterDao {
    @Query("SELECT * FROM characters ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<CharacterCardEntity>>

    @Query("SELECT * FROM characters ORDER BY createdAt ASC")
    suspend fun getAll(): List<CharacterCardEntity>

    @Query("SELECT * FROM characters WHERE id = :id")
    suspend fun getById(id: String): CharacterCardEntity?

    @Upsert
    suspend fun upsert(character: CharacterCardEntity)

    @Query("DELETE FROM characters WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Touches only the two voice columns and leaves updatedAt as it was. An unknown id updates no
     * row and raises no error.
     */
    @Query("UPDATE characters SET elevenLabsVoiceId = :elevenLabsVoiceId, openAiVoicePreset = :openAiVoicePreset WHERE id = :id")
    suspend fun updateVoicePresets(id: String, elevenLabsVoiceId: String, openAiVoicePreset: String)
}
