/*
 * Backs the chat screens. It holds the repositories from the container and one MutableStateFlow of
 * ChatUiState, plus shared flows for errors and scroll requests. init starts one collector per
 * repository flow to keep uiState current. The selected conversation id feeds the messages
 * pipeline, which switches to the newest selection. Public methods mostly launch a coroutine in
 * viewModelScope and call a repository, the sender functions or the helper objects for voice,
 * backup, backgrounds and character cards. Many of them are other names for the same action.
 * Sending runs from sendMessage through sendUserMessage to requestReply, with isSending keeping
 * one reply at a time.
 */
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
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.data.settings.selectedModelEdit
import com.dradedex.app.data.settings.webSearchEnabledEdit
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
    /**
     * These are internal rather than private so that extension functions in this package, such as
     * the sender and the export, can reach them.
     */
    internal val characterRepository = container.characterRepository
    internal val conversationRepository = container.conversationRepository
    internal val messageRepository = container.messageRepository
    internal val modelRepository = container.modelRepository
    internal val settingsRepository = container.settingsRepository
    internal val attachmentService = container.attachmentService

    /**
     * This is internal so the package's extension functions can update state; outside code sees
     * only the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * Up to 8 errors can be buffered for slow collectors without emit suspending. With no
     * subscriber at all, a SharedFlow without replay drops the emission.
     */
    internal val _errorFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errorFlow: SharedFlow<String> = _errorFlow.asSharedFlow()

    /**
     * A capacity of 1 lets a scroll request be emitted without suspending while the previous one
     * is still pending.
     */
    internal val _scrollTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val scrollTrigger: SharedFlow<Unit> = _scrollTrigger.asSharedFlow()

    /**
     * This is kept apart from uiState because it alone drives the messages pipeline in init.
     * selectConversation writes both so they agree.
     */
    internal val selectedConversationId = MutableStateFlow<String?>(null)

    /**
     * These are declared before init so they exist when init calls backgrounds.load(). Kotlin runs
     * property initializers and init blocks in source order.
     */
    internal val voice = ChatVoice(this)
    internal val backup = ChatBackup(this)
    internal val backgrounds = ChatBackgrounds(this)
    internal val characterCards = ChatCharacters(this)

    /** The backup import waiting for confirmation, or null. */
    val pendingImportSafeMode: StateFlow<BackupImportPreview?> get() = backup.pendingImport

    init {
        // Each collector runs in its own coroutine for the ViewModel's lifetime and stops when
        // viewModelScope is cancelled.
        viewModelScope.launch { characterRepository.observeAll().collect(CharacterCollector(this@ChatViewModel)) }
        viewModelScope.launch { conversationRepository.observeAll().collect(ConversationCollector(this@ChatViewModel)) }
        // transformLatest cancels the transform for the previous id whenever a new id arrives.
        // Only the latest selection's messages reach MessagesCollector.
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

    /**
     * The flow and uiState are both written, since the flow feeds the messages and uiState is what
     * the screen reads.
     */
    fun selectConversation(conversationId: String) {
        selectedConversationId.value = conversationId
        _uiState.update { it.copy(selectedConversationId = conversationId) }
    }

    /**
     * Makes sure settings name a usable model of the active provider: an empty model cache is
     * fetched first, and a selected model the provider does not list is replaced by its first one.
     */
    internal suspend fun ensureUsableConnectionSettings() {
        // Without an active provider nothing is fetched or changed.
        val provider = modelRepository.getActive() ?: return
        var names = modelRepository.getModels(provider.id).map { it.name }
        // The network is used only when the cached list is empty and the provider has a base URL.
        // Otherwise the cache is trusted as it is.
        if (names.isEmpty() && provider.baseUrl.isNotBlank()) {
            names = try {
                container.providerClient.listModels(provider.baseUrl, provider.apiKey)
            } catch (e: Exception) {
                // CancellationException is an Exception, so it is rethrown to keep coroutine
                // cancellation working. A real failure is reported and leaves the selected model
                // unchanged.
                if (e is kotlinx.coroutines.CancellationException) throw e
                _errorFlow.emit(e.message ?: e.toString())
                return
            }
            modelRepository.replaceModels(provider.id, names)
            // Read again: the provider may have been edited while its models were fetched.
            modelRepository.getById(provider.id)?.let {
                modelRepository.update(it.copy(modelCount = names.size, lastRefreshAt = System.currentTimeMillis()))
            }
        }
        val selected = settingsRepository.current().selectedModel
        // For example, if the provider lists a and b and settings name c, settings switch to a.
        // With no names known, settings stay as they are.
        if (names.isNotEmpty() && selected !in names) settingsRepository.update(selectedModelEdit(names.first()))
    }

    /** Sends the input (and the attachments) in the selected conversation. */
    fun sendMessage(attachments: List<ChatAttachment> = emptyList()) {
        // The text is trimmed, so input of only spaces counts as empty. Attachments alone still
        // send.
        val text = _uiState.value.input.trim()
        val conversationId = selectedConversationId.value
        // Empty input sends nothing, and one reply is awaited at a time.
        if ((text.isEmpty() && attachments.isEmpty()) || conversationId == null || _uiState.value.isSending) return
        // The input is cleared at once, before the send coroutine starts.
        clearInput()
        viewModelScope.launch { sendUserMessage(conversationId, text, attachments) }
    }

    fun deleteMessage(message: ChatMessageEntity) {
        viewModelScope.launch { messageRepository.delete(message.id) }
    }

    /** Drops the reply (or, for a user message, what follows it) and asks for a new one. */
    fun regenerateMessage(message: ChatMessageEntity) {
        viewModelScope.launch {
            // For an assistant reply, that reply and everything after it are deleted. For a user
            // message, it is kept and only what follows goes. The remaining history is then sent
            // again.
            val kept = truncateAt(message, keepUserMessage = true) ?: return@launch
            requestReply(kept)
        }
    }

    fun editMessage(message: ChatMessageEntity, newText: String) {
        viewModelScope.launch { messageRepository.update(message.copy(text = newText)) }
    }

    /** Sends the user message (for a reply: the user message before it) again as a new message. */
    fun retryMessage(message: ChatMessageEntity) {
        viewModelScope.launch {
            val messages = messageRepository.getMessages(message.conversationId)
            val index = messages.indexOfFirst { it.id == message.id }
            // If the message is no longer stored, the index is -1, take(0) finds nothing and the
            // retry stops. For example, in [u1, a1, u2, a2], retrying a1 picks u1.
            val userMessage = messages.take(index + 1).lastOrNull { it.role == "user" } ?: return@launch
            // Here the user message itself is deleted too, and sendUserMessage re-inserts its text
            // as a new message. An empty attachment list is passed, so the new message carries
            // none.
            truncateAt(userMessage, keepUserMessage = false) ?: return@launch
            sendUserMessage(userMessage.conversationId, userMessage.text, emptyList())
        }
    }

    /**
     * Deletes the messages from message on (after it, when it is a user message to keep); the
     * conversation id, or null when the message is no longer stored.
     */
    private suspend fun truncateAt(message: ChatMessageEntity, keepUserMessage: Boolean): String? {
        val messages = messageRepository.getMessages(message.conversationId)
        val index = messages.indexOfFirst { it.id == message.id }
        // This does nothing while a reply is being sent, so the history is not cut under a running
        // request.
        if (index < 0 || _uiState.value.isSending) return null
        // For example, in [u1, a1, u2, a2]: regenerating a1 deletes from index 1, while keeping u2
        // deletes from index 3, which leaves u1, a1 and u2.
        val from = if (keepUserMessage && message.role == "user") index + 1 else index
        // Each message is deleted by its id, one by one, in list order.
        messages.drop(from).forEach { messageRepository.delete(it.id) }
        return message.conversationId
    }

    /** Clears the selected conversation's messages. */
    fun clearConversation() {
        val conversationId = selectedConversationId.value ?: return
        // Only the messages are removed; the conversation itself stays.
        viewModelScope.launch { messageRepository.deleteForConversation(conversationId) }
    }

    fun switchConversation(conversationId: String) = selectConversation(conversationId)

    /** Opens the character's latest conversation, creating one with its greeting when it has none. */
    fun openConversation(characterId: String) {
        viewModelScope.launch {
            val character = characterRepository.getById(characterId) ?: return@launch
            // The greeting is not stored: the chat shows it first and sends it before the history.
            // A conversation of this character that is already selected stays open; else the latest.
            val conversations = conversationRepository.getForCharacter(characterId)
            // A new conversation takes the character's model and temperature and is saved before
            // it is selected.
            val conversation = conversations.firstOrNull { it.id == selectedConversationId.value } ?: conversations.firstOrNull()
                ?: ConversationEntity(
                    title = character.name,
                    characterId = characterId,
                    conversationType = "character",
                    model = character.modelId,
                    temperature = character.temperature,
                ).also { conversationRepository.save(it) }
            selectConversation(conversation.id)
        }
    }

    /** The selected conversation's generation settings, used by its next requests. */
    fun updateGenerationSettings(model: String, temperature: Float, topP: Float, maxTokens: Int, contextWindow: Int) {
        // Without a selected conversation the call is ignored. The model name is trimmed before
        // saving.
        val conversationId = selectedConversationId.value ?: return
        viewModelScope.launch {
            val conversation = conversationRepository.getById(conversationId) ?: return@launch
            conversationRepository.save(
                conversation.copy(model = model.trim(), temperature = temperature, topP = topP, maxTokens = maxTokens, contextWindow = contextWindow)
            )
        }
    }

    /** Makes the provider the active one; its models are then fetched if needed. */
    fun selectApi(provider: SavedModelEntity) {
        viewModelScope.launch { modelRepository.activate(provider.id) }
    }

    /** The model of settings and of the selected conversation. */
    fun selectModel(model: String) {
        // The settings model changes even when no conversation is selected; the conversation's own
        // model changes only when one is.
        viewModelScope.launch {
            settingsRepository.update(selectedModelEdit(model))
            val conversation = selectedConversationId.value?.let { conversationRepository.getById(it) } ?: return@launch
            conversationRepository.save(conversation.copy(model = model))
        }
    }

    fun ensureModelCacheLoaded() {
        viewModelScope.launch { ensureUsableConnectionSettings() }
    }

    fun toggleWebSearch() {
        // The current value is read and its negation written, so each call flips the setting.
        viewModelScope.launch { settingsRepository.update(webSearchEnabledEdit(!settingsRepository.current().webSearchEnabled)) }
    }

    // Other callers' forms of the members above
    fun regenerateAssistantMessage(message: ChatMessageEntity) = regenerateMessage(message)
    fun editUserMessage(message: ChatMessageEntity, newText: String) = editMessage(message, newText)
    fun editMessageToInput(message: ChatMessageEntity) = updateInput(message.text)
    fun switchModel(provider: SavedModelEntity) = selectApi(provider)
    fun switchDefaultModel(model: ModelInfo) = selectModel(model.name)
    /**
     * Each call launches its own coroutine, so the provider switch and the model choice are
     * written independently.
     */
    fun switchProviderAndModel(provider: SavedModelEntity, model: String) {
        selectApi(provider)
        selectModel(model)
    }
    fun clearAllConversations() {
        viewModelScope.launch { conversationRepository.deleteAll() }
    }
    fun updateSavedProvider(provider: SavedModelEntity) {
        viewModelScope.launch { modelRepository.update(provider) }
    }

    /** The favourite flag of the active provider's model of that name. */
    fun toggleModelFavorite(name: String) {
        viewModelScope.launch {
            val provider = modelRepository.getActive() ?: return@launch
            // Favourites are keyed by provider id and model name. For example, provider p1 and
            // model m give "p1:m".
            modelRepository.toggleFavorite("${provider.id}:$name")
        }
    }
    fun exportConversation(context: Context, conversationId: String, asMarkdown: Boolean, onResult: (Boolean, String) -> Unit) =
        viewModelScope.launch { writeConversationExport(conversationId, asMarkdown, onResult) }
    fun exportCharacterConversation(context: Context, characterId: String, onResult: (Boolean, String) -> Unit) =
        viewModelScope.launch {
            // Only the first conversation the repository returns for the character is exported,
            // always as Markdown. With none, onResult gets false.
            val conversation = conversationRepository.getForCharacter(characterId).firstOrNull()
            if (conversation == null) onResult(false, "没有可导出的对话") else writeConversationExport(conversation.id, true, onResult)
        }

    fun performSelectiveCleanup(
        clearAllConversations: Boolean,
        clearMessages: Boolean,
        clearModelCache: Boolean,
        clearBackground: Boolean,
    ) {
        // The alias is needed because an unqualified call here would resolve to this member
        // itself, since members win over extensions.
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
    /**
     * The name comes from the characters in uiState when the export finishes, and is empty if the
     * id is not there.
     */
    fun exportCharacterCardJson(context: Context, characterId: String, uri: Uri, onResult: (Boolean, String) -> Unit) =
        characterCards.exportCharacterToJsonUri(characterId, uri) { ok -> onResult(ok, characterName(characterId)) }
    fun exportCharacterCardPng(context: Context, characterId: String, uri: Uri, onResult: (Boolean, String) -> Unit) =
        characterCards.exportCharacterToPngUri(characterId, uri) { ok -> onResult(ok, characterName(characterId)) }
    /**
     * On failure the reported name falls back to the URI's last path segment, or an empty string
     * when it has none.
     */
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
    /**
     * Success reports the URI's last path segment; failure passes on the backup's error text.
     */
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
    /**
     * Only the MainChat target is cleared, not the other backgrounds.
     */
    fun clearBackground() = backgrounds.deleteBackground(BackgroundTarget.MainChat)
    fun clearAllBackgrounds() = backgrounds.clearAllBackgrounds()
    internal suspend fun clearBackgroundCache() = backgrounds.clearBackgroundCache()
}
