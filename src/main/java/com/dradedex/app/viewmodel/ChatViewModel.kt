package com.dradedex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradedex.app.core.AppContainer
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.ui.chat.ChatAttachment
import com.dradedex.app.viewmodel.performSelectiveCleanup as runSelectiveCleanup
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Characters, conversations and messages, and sending to the provider that settings name. */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(internal val container: AppContainer) : ViewModel() {
    internal val characterRepository = container.characterRepository
    internal val conversationRepository = container.conversationRepository
    internal val messageRepository = container.messageRepository
    internal val modelRepository = container.modelRepository
    internal val settingsRepository = container.settingsRepository
    internal val attachmentService = container.attachmentService

    internal val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    internal val _errorFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errorFlow: SharedFlow<String> = _errorFlow.asSharedFlow()

    internal val _scrollTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val scrollTrigger: SharedFlow<Unit> = _scrollTrigger.asSharedFlow()

    internal val selectedConversationId = MutableStateFlow<String?>(null)

    internal val voice = ChatVoice(this)
    internal val backup = ChatBackup(this)
    internal val backgrounds = ChatBackgrounds(this)
    internal val characterCards = ChatCharacters(this)

    /** The backup import waiting for confirmation, or null. */
    val pendingImportSafeMode: StateFlow<BackupImportPreview?> get() = backup.pendingImport

    init {
        viewModelScope.launch { characterRepository.observeAll().collect(CharacterCollector(this@ChatViewModel)) }
        viewModelScope.launch { conversationRepository.observeAll().collect(ConversationCollector(this@ChatViewModel)) }
        viewModelScope.launch {
            selectedConversationId
                .transformLatest { MessagesFlatMapLatest(this@ChatViewModel)(this, it) }
                .collect(MessagesCollector(this@ChatViewModel))
        }
        viewModelScope.launch { settingsRepository.settingsFlow.collect(SettingsCollector(this@ChatViewModel)) }
        viewModelScope.launch { modelRepository.observeAll().collect(ActiveModelCollector(this@ChatViewModel)) }
        viewModelScope.launch { modelRepository.observeModels().collect(ModelsCollector(this@ChatViewModel)) }
        viewModelScope.launch { modelRepository.observeFavoriteModels().collect(FavoriteModelsCollector(this@ChatViewModel)) }
        viewModelScope.launch { messageRepository.observeFavorites().collect(FavoritesCollector(this@ChatViewModel)) }
        backgrounds.load()
    }

    fun updateInput(value: String) {
        _uiState.update { it.copy(input = value) }
    }

    fun clearInput() {
        _uiState.update { it.copy(input = "") }
    }

    fun selectConversation(conversationId: String) {
        selectedConversationId.value = conversationId
        _uiState.update { it.copy(selectedConversationId = conversationId) }
    }

    /** Makes sure settings name a usable model of the active provider. */
    internal suspend fun ensureUsableConnectionSettings() {
        TODO("chat")
    }

    /** Sends the input (and the attachments) in the selected conversation. */
    fun sendMessage(attachments: List<ChatAttachment> = emptyList()) {
        TODO("chat")
    }

    fun deleteMessage(message: ChatMessageEntity) {
        TODO("chat")
    }

    fun regenerateMessage(message: ChatMessageEntity) {
        TODO("chat")
    }

    fun editMessage(message: ChatMessageEntity, newText: String) {
        TODO("chat")
    }

    fun retryMessage(message: ChatMessageEntity) {
        TODO("chat")
    }

    /** Clears the selected conversation's messages. */
    fun clearConversation() {
        TODO("chat")
    }

    fun switchConversation(conversationId: String) {
        TODO("chat")
    }

    /** Opens the character's latest conversation, creating one with its greeting when it has none. */
    fun openConversation(characterId: String) {
        TODO("chat")
    }

    fun updateGenerationSettings(model: String, temperature: Float, topP: Float, maxTokens: Int, contextWindow: Int) {
        TODO("chat")
    }

    fun selectApi(provider: SavedModelEntity) {
        TODO("chat")
    }

    fun selectModel(model: String) {
        TODO("chat")
    }

    fun ensureModelCacheLoaded() {
        TODO("chat")
    }

    fun toggleWebSearch() {
        TODO("chat")
    }

    fun performSelectiveCleanup(
        clearAllConversations: Boolean,
        clearMessages: Boolean,
        clearModelCache: Boolean,
        clearBackground: Boolean,
    ) {
        viewModelScope.launch { runSelectiveCleanup(clearAllConversations, clearMessages, clearModelCache, clearBackground) }
    }

    fun clearAllMessagesOnly() {
        viewModelScope.launch { messageRepository.deleteAll() }
    }

    fun clearModelCache() {
        viewModelScope.launch { modelRepository.clearModels() }
    }

    // Characters
    fun updateCharacter(character: CharacterCardEntity) = characterCards.updateCharacter(character)
    fun saveCharacterCard(card: CharacterCardEntity) = characterCards.updateCharacter(card)
    fun deleteCharacter(character: CharacterCardEntity) = characterCards.deleteCharacter(character.id)
    fun deleteCharacterCard(id: String) = characterCards.deleteCharacter(id)
    fun duplicateCharacter(character: CharacterCardEntity) = characterCards.duplicateCharacter(character.id)
    fun duplicateCharacterCard(id: String) = characterCards.duplicateCharacter(id)
    fun createStory(name: String, description: String, scenario: String, firstMessage: String, systemPrompt: String) =
        characterCards.createStory(name, description, scenario, firstMessage, systemPrompt)
    fun createCharacterConversation(character: CharacterCardEntity) = characterCards.createCharacterConversation(character)
    fun exportCharacterToJsonUri(characterId: String, uri: Uri, onResult: (Boolean) -> Unit) =
        characterCards.exportCharacterToJsonUri(characterId, uri, onResult)
    fun exportCharacterToPngUri(characterId: String, uri: Uri, onResult: (Boolean) -> Unit) =
        characterCards.exportCharacterToPngUri(characterId, uri, onResult)
    fun importCharacterFromUri(uri: Uri, onResult: (CharacterCardEntity?) -> Unit) =
        characterCards.importCharacterFromUri(uri, onResult)
    fun exportCharacterCardJson(context: Context, characterId: String, uri: Uri, onResult: (Boolean, String) -> Unit) =
        characterCards.exportCharacterToJsonUri(characterId, uri) { ok -> onResult(ok, characterName(characterId)) }
    fun exportCharacterCardPng(context: Context, characterId: String, uri: Uri, onResult: (Boolean, String) -> Unit) =
        characterCards.exportCharacterToPngUri(characterId, uri) { ok -> onResult(ok, characterName(characterId)) }
    fun importCharacterCard(context: Context, uri: Uri, onResult: (Boolean, String) -> Unit) =
        characterCards.importCharacterFromUri(uri) { character ->
            onResult(character != null, character?.name ?: uri.lastPathSegment.orEmpty())
        }
    fun persistImageAttachment(uri: Uri, onDone: (ChatAttachment) -> Unit) = characterCards.persistImageAttachment(uri, onDone)
    fun persistFileAttachment(uri: Uri, onDone: (ChatAttachment) -> Unit) = characterCards.persistFileAttachment(uri, onDone)
    fun persistCameraAttachment(bitmap: Bitmap, onDone: (ChatAttachment) -> Unit) = characterCards.persistCameraAttachment(bitmap, onDone)

    private fun characterName(characterId: String): String =
        _uiState.value.characters.firstOrNull { it.id == characterId }?.name.orEmpty()

    // Voice
    fun checkSpeechAvailability(context: Context) = voice.checkSpeechAvailability(context)
    fun toggleSpeechInput() = voice.toggleSpeechInput()
    fun speakMessage(message: ChatMessageEntity) = voice.speakMessage(message)
    fun playMessageAudio(message: ChatMessageEntity) = voice.playMessageAudio(message)
    fun stopAudioPlayback() = voice.stopAudioPlayback()
    fun speakCharacterReplyForPreview(text: String, characterId: String) = voice.speakCharacterReplyForPreview(text, characterId)
    fun stopCharacterPreview() = voice.stopCharacterPreview()

    // Backup
    fun setPendingBackupOptions(includeApiKeys: Boolean, includeRuntimeCaches: Boolean) =
        backup.setPendingBackupOptions(includeApiKeys, includeRuntimeCaches)
    fun exportBackupToUri(uri: Uri, onSuccess: () -> Unit, onError: (String) -> Unit) =
        backup.exportBackupToUri(uri, onSuccess, onError)
    fun exportAllDataToUri(context: Context, uri: Uri, onResult: (Boolean, String) -> Unit) =
        backup.exportBackupToUri(uri, { onResult(true, uri.lastPathSegment.orEmpty()) }, { onResult(false, it) })
    fun importBackupFromUri(uri: Uri, onSuccess: () -> Unit, onError: (String) -> Unit) =
        backup.importBackupFromUri(uri, onSuccess, onError)
    fun confirmImportBackup(onResult: (BackupImportResult) -> Unit) = backup.confirmImportBackup(onResult)
    fun cancelImportBackup() = backup.cancelImportBackup()

    // Backgrounds
    fun saveBackgroundFromUri(target: BackgroundTarget, uri: Uri) = backgrounds.saveBackgroundFromUri(target, uri)
    fun saveCustomBackground(uri: Uri, target: BackgroundTarget) = backgrounds.saveBackgroundFromUri(target, uri)
    fun deleteBackground(target: BackgroundTarget) = backgrounds.deleteBackground(target)
    fun clearCustomBackground(target: BackgroundTarget) = backgrounds.deleteBackground(target)
    fun clearBackground() = backgrounds.deleteBackground(BackgroundTarget.MainChat)
    fun clearAllBackgrounds() = backgrounds.clearAllBackgrounds()
    internal suspend fun clearBackgroundCache() = backgrounds.clearBackgroundCache()
}
