/*
 * Builds the app's shared objects once per container: the main Room database, the memory-bank
 * database, repositories over their DAOs, and the network, image, speech, background and
 * attachment services. Everything is tied to the application context. Properties initialise in
 * declaration order, so the database exists before the repositories that read its DAOs. Only the
 * memory database can be swapped at run time, and its repository asks for the DAO through a lambda
 * on each use, so calls made after reopenMemoryDatabase reach the new instance.
 */
package com.dradedex.app.core

import android.content.Context
import androidx.room.Room
import com.dradedex.app.data.db.AppDatabase
import com.dradedex.app.data.db.MemoryDatabase
import com.dradedex.app.data.remote.ImageClient
import com.dradedex.app.data.remote.ProviderAccountService
import com.dradedex.app.data.remote.ProviderClient
import com.dradedex.app.data.remote.TtsClient
import com.dradedex.app.data.remote.WebSearchClient
import com.dradedex.app.data.repository.CharacterRepository
import com.dradedex.app.data.repository.ConversationRepository
import com.dradedex.app.data.repository.MemoryRepository
import com.dradedex.app.data.repository.MessageRepository
import com.dradedex.app.data.repository.ModelRepository
import com.dradedex.app.data.settings.SettingsRepository
import com.dradedex.app.manager.AttachmentService
import com.dradedex.app.manager.BackgroundStore

/** Creates the app's database, repositories, services and clients once, for every view model. */
class AppContainer(context: Context) {
    /**
     * The application context outlives activities, so holding it here keeps no screen alive.
     */
    val context: Context = context.applicationContext

    /**
     * hana.db is the file that storageBreakdown measures as the conversation database.
     */
    val database: AppDatabase =
        Room.databaseBuilder(this.context, AppDatabase::class.java, "hana.db").build()

    /** The memory bank's database; import replaces its file, so it is reopened through this holder. */
    @Volatile
    var memoryDatabase: MemoryDatabase = openMemoryDatabase()
        private set

    fun openMemoryDatabase(): MemoryDatabase =
        Room.databaseBuilder(this.context, MemoryDatabase::class.java, MemoryDatabase.FILE_NAME).build()

    /** Closes the memory database and opens its file again, after the file was replaced. */
    fun reopenMemoryDatabase() {
        // The old instance is closed before the new one is opened, and between the two steps the
        // field still points at the closed database.
        memoryDatabase.close()
        memoryDatabase = openMemoryDatabase()
    }

    val settingsRepository = SettingsRepository(this.context)
    val characterRepository = CharacterRepository(database.characterDao())
    val conversationRepository = ConversationRepository(database.conversationDao(), database.messageDao())
    val messageRepository = MessageRepository(database.messageDao())
    val modelRepository = ModelRepository(database.savedModelDao(), database.modelInfoDao())
    val memoryRepository = MemoryRepository { memoryDatabase.memoryDao() }

    val providerClient = ProviderClient()
    val providerAccountService = ProviderAccountService(providerClient)
    val webSearchClient = WebSearchClient()
    val imageClient = ImageClient(this.context)
    val ttsClient = TtsClient(this.context)
    val backgroundStore = BackgroundStore(this.context)
    val attachmentService = AttachmentService(this.context)
}
