/*
 * Passes memory-entry reads and writes straight to a MemoryDao. The DAO comes from a provider
 * function that runs on every call, so each operation uses whatever instance the provider returns
 * at that moment.
 */
package com.dradedex.app.data.repository

import com.dradedex.app.data.db.dao.MemoryDao
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import kotlinx.coroutines.flow.Flow

class MemoryRepository(private val dao: () -> MemoryDao) {
    fun observeActive(): Flow<List<MemoryEntryEntity>> = dao().observeActive()

    suspend fun getAll(): List<MemoryEntryEntity> = dao().getAll()

    suspend fun add(entry: MemoryEntryEntity): Long = dao().insert(entry)

    suspend fun update(entry: MemoryEntryEntity) = dao().update(entry)

    suspend fun delete(id: Long) = dao().delete(id)
}
