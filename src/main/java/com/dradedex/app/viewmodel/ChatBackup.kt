/*
 * Serialises characters, conversations, messages, providers, settings and, optionally, model lists
 * into one JSON object tagged with a format string, and parses such a file back for a merging
 * restore. Export options are set first and read when the backup is built. Import either restores
 * at once or parks the parsed backup behind a count preview until it is confirmed or cancelled.
 * Restore only adds what is missing and always imports the settings last.
 */
package com.dradedex.app.viewmodel

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.data.db.entity.SavedModelEntity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** What a backup file holds, shown before it is imported. */
data class BackupImportPreview(
    val characterCount: Int,
    val conversationCount: Int,
    val messageCount: Int,
)

/**
 * skippedCharacters counts the backup characters whose id already existed.
 */
data class BackupImportResult(val skippedCharacters: Int)

/** A backup file read into the app's entities; providers keep their backed-up ids for the models. */
private class Backup(
    val characters: List<CharacterCardEntity>,
    val conversations: List<ConversationEntity>,
    val messages: List<ChatMessageEntity>,
    val providers: List<SavedModelEntity>,
    val models: List<ModelInfo>,
    val settings: JSONObject,
)

/**
 * Backup export and import of one ChatViewModel: one JSON file with the characters,
 * conversations, messages, providers and settings; API keys and the fetched model lists (the
 * runtime caches) only when asked.
 */
internal class ChatBackup(private val vm: ChatViewModel) {
    /**
     * The preview and pendingBackup are set and cleared together, so a non-null preview means a
     * parsed backup is waiting.
     */
    private val _pendingImport = MutableStateFlow<BackupImportPreview?>(null)
    val pendingImport: StateFlow<BackupImportPreview?> = _pendingImport
    private var pendingBackup: Backup? = null

    /**
     * These flags persist across exports until set again, and import ignores them.
     */
    private var includeApiKeys = false
    private var includeRuntimeCaches = false

    /** Kept until the file is chosen, because the document picker only hands back a uri. */
    fun setPendingBackupOptions(includeApiKeys: Boolean, includeRuntimeCaches: Boolean) {
        this.includeApiKeys = includeApiKeys
        this.includeRuntimeCaches = includeRuntimeCaches
    }

    fun exportBackupToUri(uri: Uri, onSuccess: () -> Unit, onError: (String) -> Unit) {
        vm.viewModelScope.launch {
            // Any failure while building or writing reaches onError, with an empty string when the
            // failure has no message.
            runCatching {
                // The JSON is built before switching to the IO dispatcher, where only opening and
                // writing the stream run. toByteArray writes UTF-8.
                val text = buildBackup().toString()
                withContext(Dispatchers.IO) {
                    val out = vm.container.context.contentResolver.openOutputStream(uri) ?: throw IOException("无法写入所选文件")
                    out.use { it.write(text.toByteArray()) }
                }
            }.onSuccess { onSuccess() }.onFailure { onError(it.message.orEmpty()) }
        }
    }

    private suspend fun buildBackup(): JSONObject {
        // Providers are read once and reused both for their JSON and, when caches are included,
        // for their model lists.
        val providers = vm.modelRepository.getAll()
        val json = JSONObject()
            .put("format", FORMAT)
            .put("characters", JSONArray(vm.characterRepository.getAll().map { it.toJson() }))
            .put("conversations", JSONArray(vm.conversationRepository.getAll().map { it.toJson() }))
            .put("messages", JSONArray(vm.container.database.messageDao().getAll().map { it.toJson() }))
            .put("providers", JSONArray(providers.map { it.toJson(includeApiKeys) }))
            .put("settings", vm.settingsRepository.exportPreferences(includeApiKeys))
        if (includeRuntimeCaches) {
            // Each model carries its provider's id in this database, so import can reattach the
            // model to that provider's new row.
            val models = providers.flatMap { vm.modelRepository.getModels(it.id) }
            json.put("models", JSONArray(models.map { JSONObject().put("providerId", it.providerId).put("name", it.name) }))
        }
        return json
    }

    /**
     * Reads the file. With no characters in the app none can be skipped, so the backup is
     * restored at once; otherwise it waits as the preview for confirmation.
     */
    fun importBackupFromUri(uri: Uri, onSuccess: () -> Unit, onError: (String) -> Unit) {
        vm.viewModelScope.launch {
            // Any read, JSON, format or missing-field error ends here with the same message,
            // before anything is stored.
            val backup = runCatching { readBackup(uri) }.getOrElse {
                onError("不是有效的备份文件")
                return@launch
            }
            if (vm.characterRepository.getAll().isEmpty()) {
                restore(backup)
                // On the preview path onSuccess is not called; the caller learns of the waiting
                // backup through pendingImport.
                onSuccess()
            } else {
                // Another import before confirmation replaces the pending backup and its preview.
                pendingBackup = backup
                _pendingImport.value = BackupImportPreview(backup.characters.size, backup.conversations.size, backup.messages.size)
            }
        }
    }

    private suspend fun readBackup(uri: Uri): Backup {
        val text = withContext(Dispatchers.IO) {
            // A null stream leaves text null, which becomes the IOException below.
            vm.container.context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
        }
        val json = JSONObject(text ?: throw IOException("无法读取所选文件"))
        require(json.optString("format") == FORMAT) { "not a backup" }
        // Missing arrays become empty lists, but settings is required, because getJSONObject
        // throws when it is absent.
        return Backup(
            characters = json.objects("characters").map { it.toCharacter() },
            conversations = json.objects("conversations").map { it.toConversation() },
            messages = json.objects("messages").map { it.toMessage() },
            providers = json.objects("providers").map { it.toProvider() },
            models = json.objects("models").map { ModelInfo("", it.getLong("providerId"), it.getString("name")) },
            settings = json.getJSONObject("settings"),
        )
    }

    fun confirmImportBackup(onResult: (BackupImportResult) -> Unit) {
        // When nothing is pending, this returns without calling onResult.
        val backup = pendingBackup ?: return
        // Clearing before launching hides the preview at once and makes a repeated confirm do
        // nothing.
        cancelImportBackup()
        vm.viewModelScope.launch { onResult(BackupImportResult(skippedCharacters = restore(backup))) }
    }

    fun cancelImportBackup() {
        pendingBackup = null
        _pendingImport.value = null
    }

    /**
     * Adds what the app lacks and returns how many characters it skipped because they exist.
     * Conversations that exist are kept as they are, and messages come only with a conversation
     * that was added, so nothing is doubled. A provider with the same name and address is kept.
     */
    private suspend fun restore(backup: Backup): Int {
        var skipped = 0
        // Characters are matched by id only. For example, a backup with three characters, one of
        // whose ids exists, saves two and returns 1.
        backup.characters.forEach {
            if (vm.characterRepository.getById(it.id) != null) skipped++ else vm.characterRepository.save(it)
        }
        val added = backup.conversations.filter { vm.conversationRepository.getById(it.id) == null }
        added.forEach { vm.conversationRepository.save(it) }
        val addedIds = added.map { it.id }.toSet()
        // Messages come only with conversations added now, so a conversation that already existed
        // receives none of the backup's messages. Message ids are not in the file and are set to 0
        // before insert.
        backup.messages.filter { it.conversationId in addedIds }.forEach { vm.messageRepository.insert(it.copy(id = 0)) }
        // existing is read once before the inserts, so each backup provider is compared only with
        // providers that were already present.
        val existing = vm.modelRepository.getAll()
        backup.providers.filter { p -> existing.none { it.name == p.name && it.baseUrl == p.baseUrl } }.forEach { p ->
            val id = vm.container.database.savedModelDao().insert(p.copy(id = 0, isActive = p.isActive && existing.none { it.isActive }))
            // Models are matched by the backup's provider id and stored under the new one. For
            // example, backup provider 7 inserted as 12 receives the models recorded with
            // providerId 7.
            vm.modelRepository.replaceModels(id, backup.models.filter { it.providerId == p.id }.map { it.name })
        }
        vm.settingsRepository.importPreferences(backup.settings)
        return skipped
    }

    private companion object {
        /**
         * Export writes this tag, and import rejects any file whose tag differs.
         */
        const val FORMAT = "hana-backup-1"
    }
}

/**
 * A missing key or a non-array value gives an empty list; an element that is not an object throws.
 */
private fun JSONObject.objects(name: String): List<JSONObject> =
    optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()

/** The string, or null when it is missing or JSON null. */
private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

/**
 * JSONObject.put removes the key when the value is null, so null fields are absent from the file,
 * and the readers below default them.
 */
private fun CharacterCardEntity.toJson() = JSONObject()
    .put("id", id).put("name", name).put("avatarUrl", avatarUrl).put("avatarGlyph", avatarGlyph)
    .put("description", description).put("greeting", greeting).put("scenario", scenario)
    .put("systemPrompt", systemPrompt).put("userPersona", userPersona).put("tags", tags)
    .put("modelId", modelId).put("temperature", temperature.toDouble())
    .put("elevenLabsVoiceId", elevenLabsVoiceId).put("openAiVoicePreset", openAiVoicePreset)
    .put("createdAt", createdAt).put("updatedAt", updatedAt)

/**
 * id and name are required and throw when missing. Other strings default to empty, temperature to
 * 0.8 and the times to 0.
 */
private fun JSONObject.toCharacter() = CharacterCardEntity(
    id = getString("id"), name = getString("name"), avatarUrl = optString("avatarUrl"),
    avatarGlyph = optString("avatarGlyph"), description = optString("description"),
    greeting = optString("greeting"), scenario = optString("scenario"),
    systemPrompt = optString("systemPrompt"), userPersona = optString("userPersona"), tags = optString("tags"),
    modelId = optString("modelId"), temperature = optDouble("temperature", 0.8).toFloat(),
    elevenLabsVoiceId = optString("elevenLabsVoiceId"), openAiVoicePreset = optString("openAiVoicePreset"),
    createdAt = optLong("createdAt"), updatedAt = optLong("updatedAt"),
)

private fun ConversationEntity.toJson() = JSONObject()
    .put("id", id).put("title", title).put("characterId", characterId)
    .put("conversationType", conversationType).put("participantCharacterIds", participantCharacterIds)
    .put("isPinned", isPinned).put("systemPrompt", systemPrompt).put("model", model)
    .put("temperature", temperature.toDouble()).put("topP", topP.toDouble()).put("maxTokens", maxTokens)
    .put("contextWindow", contextWindow).put("createdAt", createdAt).put("updatedAt", updatedAt)

/**
 * Missing fields default to type "normal", temperature 0.8, topP 1.0, maxTokens 4096 and
 * contextWindow 20, while characterId and participantCharacterIds stay null.
 */
private fun JSONObject.toConversation() = ConversationEntity(
    id = getString("id"), title = getString("title"), characterId = stringOrNull("characterId"),
    conversationType = optString("conversationType", "normal"),
    participantCharacterIds = stringOrNull("participantCharacterIds"), isPinned = optBoolean("isPinned"),
    systemPrompt = optString("systemPrompt"), model = optString("model"),
    temperature = optDouble("temperature", 0.8).toFloat(), topP = optDouble("topP", 1.0).toFloat(),
    maxTokens = optInt("maxTokens", 4096), contextWindow = optInt("contextWindow", 20),
    createdAt = optLong("createdAt"), updatedAt = optLong("updatedAt"),
)

/**
 * No message id is written, so a message is tied to its conversation only through conversationId.
 */
private fun ChatMessageEntity.toJson() = JSONObject()
    .put("conversationId", conversationId).put("role", role).put("text", text)
    .put("completionStatus", completionStatus).put("thinkingContent", thinkingContent)
    .put("thinkingDuration", thinkingDuration).put("speakerCharacterId", speakerCharacterId)
    .put("attachments", attachments).put("audioPath", audioPath).put("isFavorite", isFavorite)
    .put("timestamp", timestamp)

/**
 * completionStatus defaults to "finished", and thinkingDuration is null when the field is missing
 * or JSON null.
 */
private fun JSONObject.toMessage() = ChatMessageEntity(
    conversationId = getString("conversationId"), role = getString("role"), text = getString("text"),
    completionStatus = optString("completionStatus", "finished"), thinkingContent = stringOrNull("thinkingContent"),
    thinkingDuration = if (isNull("thinkingDuration")) null else getLong("thinkingDuration"),
    speakerCharacterId = stringOrNull("speakerCharacterId"), attachments = optString("attachments"),
    audioPath = stringOrNull("audioPath"), isFavorite = optBoolean("isFavorite"), timestamp = optLong("timestamp"),
)

/**
 * The id is written so that restore can match backed-up models to this provider.
 */
private fun SavedModelEntity.toJson(includeApiKey: Boolean) = JSONObject()
    .put("id", id).put("name", name).put("baseUrl", baseUrl).put("apiKey", if (includeApiKey) apiKey else "")
    .put("isActive", isActive).put("modelCount", modelCount).put("lastRefreshAt", lastRefreshAt)

/**
 * id, name and baseUrl are required; a missing apiKey reads as an empty string.
 */
private fun JSONObject.toProvider() = SavedModelEntity(
    id = getLong("id"), name = getString("name"), baseUrl = getString("baseUrl"), apiKey = optString("apiKey"),
    isActive = optBoolean("isActive"), modelCount = optInt("modelCount"), lastRefreshAt = optLong("lastRefreshAt"),
)
