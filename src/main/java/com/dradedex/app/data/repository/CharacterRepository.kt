/*
 * Passes each character operation straight to CharacterDao. save is an upsert, so it creates a new
 * card or overwrites an existing one with the same id.
 */
package com.dradedex.app.data.repository

import com.dradedex.app.data.db.dao.CharacterDao
import com.dradedex.app.data.db.entity.CharacterCardEntity
import kotlinx.coroutines.flow.Flow

class CharacterRepository(private val dao: CharacterDao) {
    fun observeAll(): Flow<List<CharacterCardEntity>> = dao.observeAll()

    suspend fun getAll(): List<CharacterCardEntity> = dao.getAll()

    suspend fun getById(id: String): CharacterCardEntity? = dao.getById(id)

    suspend fun save(character: CharacterCardEntity) = dao.upsert(character)

    suspend fun delete(id: String) = dao.delete(id)

    /**
     * Changes only the voice fields of one card.
     */
    suspend fun updateVoicePresets(id: String, elevenLabsVoiceId: String, openAiVoicePreset: String) =
        dao.updateVoicePresets(id, elevenLabsVoiceId, openAiVoicePreset)
}
