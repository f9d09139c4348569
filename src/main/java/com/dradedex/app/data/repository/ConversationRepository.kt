/*
 * Wraps ConversationDao and also holds MessageDao, so that deleting conversations removes their
 * messages as well; the other calls pass straight through.
 */
package com.dradedex.app.data.repository

import com.dradedex.app.data.db.dao.ConversationDao
import com.dradedex.app.data.db.dao.MessageDao
import com.dradedex.app.data.db.entity.ConversationEntity
import kotlinx.coroutines.flow.Flow

class ConversationRepository(
    private val dao: ConversationDao,
    private val messageDao: MessageDao,
) {
    fun observeAll(): Flow<List<ConversationEntity>> = dao.observeAll()

    suspend fun getAll(): List<ConversationEntity> = dao.getAll()

    suspend fun getById(id: String): ConversationEntity? = dao.getById(id)

    suspend fun getForCharacter(characterId: String): List<ConversationEntity> = dao.getForCharacter(characterId)

    suspend fun save(conversation: ConversationEntity) = dao.upsert(conversation)

    /** A new conversation with no character, saved and returned. */
    suspend fun createNormalConversation(title: String = "新对话"): ConversationEntity {
        // The entity's defaults supply a fresh UUID id, the normal type and both timestamps, so
        // the returned object matches the saved row.
        val conversation = ConversationEntity(title = title)
        dao.upsert(conversation)
        return conversation
    }

    /** A conversation deletes its messages with it. */
    suspend fun delete(id: String) {
        // Messages are deleted first, so that none remain pointing at the conversation once it is
        // gone.
        messageDao.deleteForConversation(id)
        dao.delete(id)
    }

    suspend fun deleteAll() {
        // Clears every message in the database before clearing the conversations.
        messageDao.deleteAll()
        dao.deleteAll()
    }
}
