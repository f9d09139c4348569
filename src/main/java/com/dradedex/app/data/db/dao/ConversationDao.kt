/*
 * Gives Room access to conversations. Both list queries put pinned conversations first, then the
 * most recently updated, so pinning lifts a conversation above newer ones.
 */
package com.dradedex.app.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.dradedex.app.data.db.entity.ConversationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    @Query("SELECT * FROM conversations ORDER BY isPinned DESC, updatedAt DESC")
    fun observeAll(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations ORDER BY isPinned DESC, updatedAt DESC")
    suspend fun getAll(): List<ConversationEntity>

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun getById(id: String): ConversationEntity?

    @Query("SELECT * FROM conversations WHERE characterId = :characterId ORDER BY updatedAt DESC")
    suspend fun getForCharacter(characterId: String): List<ConversationEntity>

    /**
     * Upsert inserts a new id or replaces the row with the same id, so saving a changed copy of a
     * conversation overwrites it.
     */
    @Upsert
    suspend fun upsert(conversation: ConversationEntity)

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Deletes conversation rows only. Messages refer to conversationId with no declared foreign
     * key, so they are removed by their own query.
     */
    @Query("DELETE FROM conversations WHERE characterId = :characterId")
    suspend fun deleteForCharacter(characterId: String)

    @Query("DELETE FROM conversations")
    suspend fun deleteAll()
}
