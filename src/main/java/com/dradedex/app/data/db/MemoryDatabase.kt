package com.dradedex.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.dradedex.app.data.db.dao.MemoryDao
import com.dradedex.app.data.db.entity.MemoryEntryEntity

/** The memory bank's own database file, so that it can be exported and imported as a whole. */
@Database(entities = [MemoryEntryEntity::class], version = 1, exportSchema = false)
abstract class MemoryDatabase : RoomDatabase() {
    abstract fun memoryDao(): MemoryDao

    companion object {
        const val FILE_NAME = "memory_bank.sqlite3"
    }
}
