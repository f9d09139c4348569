/*
 * Declares the Room database that holds characters, conversations, messages, saved providers and
 * the models fetched from them, and hands out one DAO per table. Room generates the implementation
 * of this abstract class and of each DAO getter.
 */
package com.dradedex.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.dradedex.app.data.db.dao.CharacterDao
import com.dradedex.app.data.db.dao.ConversationDao
import com.dradedex.app.data.db.dao.MessageDao
import com.dradedex.app.data.db.dao.ModelInfoDao
import com.dradedex.app.data.db.dao.SavedModelDao
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.data.db.entity.SavedModelEntity

/** The app's main database: characters, conversations, messages, providers and their models. */
@Database(
    entities = [
        CharacterCardEntity::class,
        ConversationEntity::class,
        ChatMessageEntity::class,
        SavedModelEntity::class,
        ModelInfo::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Changing the columns of any listed entity changes the schema that version 1 describes.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun characterDao(): CharacterDao
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun savedModelDao(): SavedModelDao
    abstract fun modelInfoDao(): ModelInfoDao
}
