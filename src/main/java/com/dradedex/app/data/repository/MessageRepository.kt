/*
 * Forwards message reads, live observations, inserts, updates and deletions unchanged to the one
 * MessageDao it is built with. The observe methods return flows and the rest are suspend calls.
 * Ordering, missing ids and the meaning of the Long results are all decided by the DAO, not here.
 */
package com.dradedex.app.data.repository

import com.dradedex.app.data.db.dao.MessageDao
import com.dradedex.app.data.db.entity.ChatMessageEntity
import kotlinx.coroutines.flow.Flow

class MessageRepository(private val dao: MessageDao) {
    fun observeMessages(conversationId: String): Flow<List<ChatMessageEntity>> = dao.observeMessages(conversationId)

    fun observeFavorites(): Flow<List<ChatMessageEntity>> = dao.observeFavorites()

    suspend fun getMessages(conversationId: String): List<ChatMessageEntity> = dao.getMessages(conversationId)

    suspend fun getById(id: Long): ChatMessageEntity? = dao.getById(id)

    suspend fun insert(message: ChatMessageEntity): Long = dao.insert(message)

    suspend fun update(message: ChatMessageEntity) = dao.update(message)

    suspend fun delete(id: Long) = dao.delete(id)

    suspend fun deleteForConversation(conversationId: String) = dao.deleteForConversation(conversationId)

    suspend fun deleteAll() = dao.deleteAll()
}
