/*
 * Extension functions give the chat, settings, memory and image view models the calls the
 * workspace screens make, and most of them pass straight on to an existing view model method or a
 * container repository. Suspending work is started in viewModelScope and returns at once. Results
 * reach the screen in two ways: the chat extensions rewrite the workspace part of the chat state,
 * and the memory and image extensions emit text on the view models' event flows. Memory-bank edits
 * all go through one helper, which turns a returned string or a thrown error into the panel
 * message and then reloads the card list with the saved query. Image presets live in a side map
 * keyed by view model instance.
 */
package com.dradedex.app

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.dradedex.app.data.db.MemoryDatabase
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import com.dradedex.app.data.remote.ChatCompletionRequest
import com.dradedex.app.data.remote.ProviderMessage
import com.dradedex.app.data.remote.comfyWorkflowDir
import com.dradedex.app.data.settings.ApiSettings
import com.dradedex.app.data.settings.SaveCharacterCreativePresetEnabledEdit
import com.dradedex.app.data.settings.SavePersonaSettingsEdit
import com.dradedex.app.data.settings.applyApiSettings
import com.dradedex.app.ui.theme.ThemeMode
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.app.viewmodel.ImageGenerationUiState
import com.dradedex.app.viewmodel.ImageGenerationViewModel
import com.dradedex.app.viewmodel.MemoryViewModel
import com.dradedex.app.viewmodel.SettingsUiState
import com.dradedex.app.viewmodel.SettingsViewModel
import com.dradedex.app.viewmodel.WorkspaceUiState
import java.io.File
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

// The view models' members in the forms the workspace's callers use, handing on to the live ones.
// Knowledge-book ("knowledge"), core-memory ("core") and summary items are memory-bank entries.

private fun ChatViewModel.workspace(edit: WorkspaceUiState.() -> WorkspaceUiState) =
    _uiState.update { it.copy(workspace = it.workspace.edit()) }

/**
 * This is the same preferences file that updateChatCardStyle writes, and it holds the skipped
 * update version and the knowledge-book summary model.
 */
private val ChatViewModel.prefs get() = container.context.getSharedPreferences("hana_prefs", Context.MODE_PRIVATE)
private val ChatViewModel.memory get() = container.memoryRepository

fun ChatViewModel.addModel(name: String, apiKey: String, baseUrl: String) {
    // Name, URL and key are trimmed before saving, and the repository takes the URL before the
    // key, the reverse of this function's parameter order.
    viewModelScope.launch { modelRepository.add(name.trim(), baseUrl.trim(), apiKey.trim()) }
}

fun ChatViewModel.send(text: String) {
    // The text is put into the input state first, because sendMessage takes no argument.
    updateInput(text)
    sendMessage()
}

fun ChatViewModel.clearCurrentChat() = clearConversation()
fun ChatViewModel.regenerate(message: ChatMessageEntity) = regenerateMessage(message)
fun ChatViewModel.edit(message: ChatMessageEntity, text: String) = editMessage(message, text)
/**
 * Assistant messages are edited through the same editMessage as user messages.
 */
fun ChatViewModel.editAssistantMessage(message: ChatMessageEntity, text: String) = editMessage(message, text)
fun ChatViewModel.delete(message: ChatMessageEntity) = deleteMessage(message)
fun ChatViewModel.renameConversation(id: String, title: String) = characterCards.renameConversation(id, title)
fun ChatViewModel.deleteConversation(id: String) = characterCards.deleteConversation(id)
fun ChatViewModel.selectCharacter(id: String) = openConversation(id)
fun ChatViewModel.selectedModelChange(model: String) = selectModel(model)
/**
 * Returns null and creates nothing when no loaded character has this id.
 */
fun ChatViewModel.newConversationForCharacter(id: String) =
    _uiState.value.characters.firstOrNull { it.id == id }?.let(::createCharacterConversation)

/**
 * Starts the block in viewModelScope and returns at once, so callers get neither a result nor the
 * Job.
 */
private fun ChatViewModel.launch(block: suspend () -> Unit) {
    viewModelScope.launch { block() }
}

/**
 * Creates a normal conversation, then selects it by the id the repository returned.
 */
fun ChatViewModel.newConversation() = launch { selectConversation(conversationRepository.createNormalConversation().id) }
fun ChatViewModel.toggleFavoriteModel(modelId: String) = launch { modelRepository.toggleFavorite(modelId) }
fun ChatViewModel.deleteModel(id: Long) = launch { modelRepository.delete(id) }
/**
 * Writes the negation of the flag held by the passed message object; the stored row is not read
 * again first.
 */
fun ChatViewModel.toggleMessageFavorite(message: ChatMessageEntity) =
    launch { messageRepository.update(message.copy(isFavorite = !message.isFavorite)) }
fun ChatViewModel.toggleConversationPinned(id: String) =
    launch { conversationRepository.getById(id)?.let { conversationRepository.save(it.copy(isPinned = !it.isPinned)) } }

/** The selected conversation's own system prompt, sent before its history. */
fun ChatViewModel.updateSystemPrompt(prompt: String) = launch {
    // Nothing happens when no conversation is selected or its id no longer resolves, and the
    // prompt is stored trimmed.
    selectedConversationId.value?.let { conversationRepository.getById(it) }?.let { conversationRepository.save(it.copy(systemPrompt = prompt.trim())) }
}

fun ChatViewModel.togglePersona() = launch {
    // Reads the current settings and writes the flipped enabled flag together with the unchanged
    // persona prompt.
    val settings = settingsRepository.current()
    settingsRepository.update(SavePersonaSettingsEdit(!settings.personaEnabled, settings.personaPrompt))
}

fun ChatViewModel.updateCharacterCreativePresetBinding(characterId: String, enabled: Boolean, context: Context) =
    launch { settingsRepository.update(SaveCharacterCreativePresetEnabledEdit(characterId, enabled)) }

/** A copy of the conversation up to this message, selected at once. */
fun ChatViewModel.createBranchFromMessage(message: ChatMessageEntity) = launch {
    // If the source conversation is missing, the branch ends without writing anything.
    val source = conversationRepository.getById(message.conversationId) ?: return@launch
    val now = System.currentTimeMillis()
    // The branch gets a new random id, a prefixed title, a cleared pin and both timestamps set to
    // now, and every other field comes from the source.
    val branch = source.copy(id = UUID.randomUUID().toString(), title = "分支：${source.title}", isPinned = false, createdAt = now, updatedAt = now)
    conversationRepository.save(branch)
    val messages = messageRepository.getMessages(source.id)
    // take keeps the message and all messages before it, so a message at index 2 gives take(3) and
    // three copies. A message that is not found gives indexOfFirst -1 and take(0), which copies
    // none. Each copy gets id 0 and the branch's conversation id.
    messages.take(messages.indexOfFirst { it.id == message.id } + 1).forEach { messageRepository.insert(it.copy(id = 0, conversationId = branch.id)) }
    // The branch is selected only after all its messages are written.
    selectConversation(branch.id)
}

fun ChatViewModel.shareCharacterCard(id: String, context: Context) {
    // An unknown character id returns without sharing anything.
    val character = _uiState.value.characters.firstOrNull { it.id == id } ?: return
    val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, characterCards.characterJson(character))
    // The chooser is titled with the character name, and FLAG_ACTIVITY_NEW_TASK lets the start
    // work from a context that is not an activity.
    context.startActivity(Intent.createChooser(send, character.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * The callback's ok flag picks the message: the success text names Downloads, and the failure text
 * carries the returned text.
 */
fun ChatViewModel.exportToMarkdown(conversationId: String, context: Context) = exportConversation(context, conversationId, true) { ok, text ->
    workspace { copy(exportMessage = if (ok) "已导出到 Downloads：$text" else "导出失败：$text") }
}

/**
 * Each clear sets one workspace field back to null and leaves the rest of the state as it was.
 */
fun ChatViewModel.clearImportError() = workspace { copy(importError = null) }
fun ChatViewModel.clearExportMessage() = workspace { copy(exportMessage = null) }
fun ChatViewModel.clearMemoryMessage() = workspace { copy(memoryMessage = null) }
fun ChatViewModel.clearWebSearchMessage() = workspace { copy(webSearchMessage = null) }
fun ChatViewModel.showWebSearchMessage(message: String) = workspace { copy(webSearchMessage = message) }

/** The page shows the model list's error and the connection test's result as one. */
fun ChatViewModel.clearModelListError() = workspace { copy(modelListError = null, connectionMessage = null) }
fun ChatViewModel.clearUpdateState() = workspace { copy(updateVersion = null) }

fun ChatViewModel.skipVersion(version: String) {
    // Stores the version under skipped_version, then hides the current update by clearing
    // updateVersion.
    prefs.edit().putString("skipped_version", version).apply()
    clearUpdateState()
}

fun ChatViewModel.resetAllSettings() = launch { settingsRepository.update { it.clear() } }

fun ChatViewModel.updateApiSettings(baseUrl: String, apiKey: String, model: String) =
    launch { settingsRepository.update { applyApiSettings(it, ApiSettings(baseUrl, apiKey, model)) } }

/** A working URL and key can list the API settings' models. */
fun ChatViewModel.testApiConnection() = launch {
    // Uses the saved base URL, key and timeout, so only values already saved to settings are
    // tested.
    val s = settingsRepository.current()
    // On success the text shows the model count and the error is cleared. On failure the exception
    // message is shown and the success text is cleared, so at most one of the two fields is set.
    runCatching { container.providerClient.listModels(s.apiBaseUrl, s.apiKey, s.timeoutSeconds) }
        .onSuccess { workspace { copy(connectionMessage = "连接成功 · ${it.size} 个模型可用", modelListError = null) } }
        .onFailure { e -> workspace { copy(modelListError = "获取模型列表失败：${e.message}", connectionMessage = null) } }
}

fun ChatViewModel.addModelSilently(providerId: Long, modelName: String, displayName: String) = launch {
    // Saves the provider's current model names plus the new one, and a blank trimmed model name
    // falls back to the trimmed display name.
    modelRepository.replaceModels(providerId, modelRepository.getModels(providerId).map { it.name } + modelName.trim().ifEmpty { displayName.trim() })
}

/** The knowledge book's summary model; blank means the conversation's own. */
fun ChatViewModel.setKbSummarizerModel(model: String) = prefs.edit().putString("kb_summarizer_model", model).apply()
/**
 * Returns an empty string when nothing is set, and summarizeCurrentConversation then falls back to
 * other models.
 */
fun ChatViewModel.kbSummarizerModel(): String = prefs.getString("kb_summarizer_model", "").orEmpty()

fun ChatViewModel.storageBreakdown(): Map<String, Long> {
    val context = container.context
    // Sums the lengths of regular files under the path, recursing into folders, so a path with no
    // file contributes 0.
    fun size(file: File) = file.walk().filter { it.isFile }.sumOf { it.length() }
    // hana.db is the main database name used by AppContainer, while filesDir and cacheDir are
    // counted whole.
    return mapOf(
        "对话数据库" to size(context.getDatabasePath("hana.db")),
        "记忆库" to size(context.getDatabasePath(MemoryDatabase.FILE_NAME)),
        "图片与附件" to size(context.filesDir),
        "缓存" to size(context.cacheDir),
    )
}

/**
 * Bytes are divided by 1024 in Long arithmetic, so 1,536,000 bytes shows as 1500 KB and anything
 * under 1024 bytes shows as 0.
 */
fun ChatViewModel.storageSummary(): String = _uiState.value.let {
    "${it.characters.size} 个角色 · ${it.conversations.size} 个对话 · 共 ${storageBreakdown().values.sum() / 1024} KB"
}

// Knowledge book, core memory and summaries

private suspend fun ChatViewModel.memoryCards(query: String) = memory.getAll()
    .filter { !it.isArchived && (query.isBlank() || it.title.contains(query, true) || it.content.contains(query, true)) }

/** A memory-bank change: shows its message (or failure) and queries the panel's list again. */
private fun ChatViewModel.memoryTool(block: suspend () -> String?) = launch {
    // A thrown error becomes the failure text with the exception message, and this includes the
    // error() calls in summarizeCurrentConversation.
    val message = runCatching { block() }.getOrElse { "操作失败：${it.message}" }
    // Reloads with the saved query, so the list keeps its filter after each change.
    val cards = memoryCards(_uiState.value.workspace.memoryQuery)
    // A null message leaves the previous memoryMessage in place.
    workspace { copy(memoryMessage = message ?: memoryMessage, memoryCards = cards) }
}

/**
 * Keeps unarchived entries whose title or content contains the query, ignoring case, and a blank
 * query keeps them all. The query is saved so that memoryTool reloads reuse it.
 */
fun ChatViewModel.queryKnowledgeBook(query: String) = launch {
    val cards = memoryCards(query)
    workspace { copy(memoryQuery = query, memoryCards = cards) }
}

/**
 * Only messages whose completionStatus is finished are kept, each becoming one line labelled user
 * or assistant, joined with newlines.
 */
private suspend fun ChatViewModel.transcript(conversationId: String) = messageRepository.getMessages(conversationId)
    .filter { it.completionStatus == "finished" }
    .joinToString("\n") { "${if (it.role == "user") "我" else "助手"}：${it.text}" }

/** Archived, the conversation also leaves the list; one without text is the import error. */
fun ChatViewModel.archiveConversationToKnowledgeBook(conversationId: String, archive: Boolean, context: Context) = memoryTool {
    val conversation = conversationRepository.getById(conversationId)
    val text = transcript(conversationId)
    // A missing conversation or one with no finished text sets importError and returns null, so
    // memoryMessage stays as it was.
    if (conversation == null || text.isBlank()) {
        workspace { copy(importError = "这个对话没有可存入知识库的内容") }
        return@memoryTool null
    }
    // The entry is added before the conversation is deleted, so a failed add leaves the
    // conversation in place.
    memory.add(MemoryEntryEntity(title = conversation.title, content = text, type = "knowledge", sourceCharacterId = conversation.characterId))
    if (archive) conversationRepository.delete(conversationId)
    if (archive) "已归档到知识库" else "已存入知识库"
}

/** The active provider's summary (not streamed) of the selected conversation. */
fun ChatViewModel.summarizeCurrentConversation() = memoryTool {
    // error() throws with the given text, and memoryTool shows that text as the failure message.
    val conversation = selectedConversationId.value?.let { conversationRepository.getById(it) } ?: error("请先选择对话")
    val provider = modelRepository.getActive() ?: error("请先在设置中添加并启用服务商")
    val s = settingsRepository.current()
    // The model falls back in order: first the knowledge-book summary model, then the
    // conversation's model, then the settings' selected model.
    val model = kbSummarizerModel().ifBlank { conversation.model }.ifBlank { s.selectedModel }
    val messages = listOf(ProviderMessage("system", "用中文简要总结下面这段对话的要点。"), ProviderMessage("user", transcript(conversation.id)))
    // The request uses the provider's URL and key, the conversation's temperature, top-p and max
    // tokens, and the settings' timeout, and the reply is stored trimmed.
    val summary = container.providerClient.complete(
        ChatCompletionRequest(provider.baseUrl, provider.apiKey, model, messages, conversation.temperature, conversation.topP, conversation.maxTokens, s.timeoutSeconds)
    )
    memory.add(MemoryEntryEntity(title = "摘要：${conversation.title}", content = summary.trim(), type = "summary", sourceCharacterId = conversation.characterId))
    "已生成摘要"
}

fun ChatViewModel.updateMemory(entry: MemoryEntryEntity, content: String) = memoryTool {
    // Only content and updatedAt change, while type, title and source stay the same.
    memory.update(entry.copy(content = content, updatedAt = System.currentTimeMillis()))
    "已保存"
}

fun ChatViewModel.updateKnowledgeBook(entry: MemoryEntryEntity, content: String) = updateMemory(entry, content)
fun ChatViewModel.updateCoreMemoryCard(entry: MemoryEntryEntity, content: String) = updateMemory(entry, content)
/**
 * Core-memory cards are deleted through the same path as knowledge entries.
 */
fun ChatViewModel.deleteCoreMemoryCard(entry: MemoryEntryEntity) = deleteKnowledgeBook(entry)
fun ChatViewModel.deleteKnowledgeBook(entry: MemoryEntryEntity) = memoryTool {
    memory.delete(entry.id)
    "已删除"
}

fun ChatViewModel.createCoreMemory(title: String, content: String) = memoryTool {
    // A blank title falls back to the content's first line, cut to 24 characters.
    memory.add(MemoryEntryEntity(title = title.ifBlank { content.lineSequence().first().take(24) }, content = content, type = "core"))
    "已添加核心记忆"
}

fun ChatViewModel.convertMemoryCardToDirectory(entry: MemoryEntryEntity) = memoryTool {
    // The type changes to knowledge and updatedAt is touched, while content and title stay.
    memory.update(entry.copy(type = "knowledge", updatedAt = System.currentTimeMillis()))
    "已转入知识库"
}

/** The texts join in the first entry's title and type; the others go. */
fun ChatViewModel.mergeMemories(entries: List<MemoryEntryEntity>) = memoryTool {
    // With fewer than two entries, a message is returned and nothing changes.
    if (entries.size < 2) return@memoryTool "至少选择两条记忆"
    // The merged entry copies the first entry with id 0, and all contents are joined with a blank
    // line between them.
    memory.add(entries.first().copy(id = 0, content = entries.joinToString("\n\n") { it.content }, updatedAt = System.currentTimeMillis()))
    // Every original is deleted after the merged entry is added, the first one included.
    entries.forEach { memory.delete(it.id) }
    "已合并 ${entries.size} 条记忆"
}

/** One entry per paragraph (blank lines part them). */
fun ChatViewModel.splitMemory(entry: MemoryEntryEntity) = memoryTool {
    // Splits on a newline, optional whitespace and another newline, then trims the parts and drops
    // empty ones. Three paragraphs separated by blank or space-only lines give three entries.
    val parts = entry.content.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.size < 2) return@memoryTool "只有一段，无法拆分"
    // Each part copies the entry with id 0 and a title numbered from 1 in full-width brackets.
    parts.forEachIndexed { i, part -> memory.add(entry.copy(id = 0, title = "${entry.title}（${i + 1}）", content = part)) }
    // The original is deleted only after every part has been added.
    memory.delete(entry.id)
    "已拆分为 ${parts.size} 条"
}

// Settings view model

fun SettingsViewModel.toggleDarkMode() = setThemeMode(if (uiState.value.themeMode == ThemeMode.DARK) ThemeMode.LIGHT else ThemeMode.DARK)
fun SettingsViewModel.updateWebSearchSettings(url: String, key: String, independent: Boolean) = saveSearchSettings(url, key, independent)
fun SettingsViewModel.updateBackgroundIntensity(intensity: String) = onBackgroundIntensityChange(intensity)
fun SettingsViewModel.updateCharacterCreativePresetBinding(id: String, enabled: Boolean) = setCharacterCreativePresetEnabled(id, enabled)
fun SettingsViewModel.updatePersona(enabled: Boolean, prompt: String) = savePersonaSettings(enabled, prompt)

/** The filter strength (0..1) in the intensity's three steps. */
fun SettingsViewModel.updateBackgroundFilterStrength(strength: Float) =
    onBackgroundIntensityChange(if (strength < 0.4f) "soft" else if (strength < 0.75f) "medium" else "strong")

/**
 * Writes chat_card_style into the same hana_prefs file that the chat extensions use.
 */
fun SettingsViewModel.updateChatCardStyle(style: String) =
    container.context.getSharedPreferences("hana_prefs", Context.MODE_PRIVATE).edit().putString("chat_card_style", style).apply()

fun SettingsViewModel.setImageModel(providerId: Long, modelName: String) {
    onImageProviderChange(providerId)
    onImageModelNameChange(modelName)
}

/** The provider card's fetch for that id; the result is only logged. */
fun SettingsViewModel.refreshProviderModels(providerId: Long) {
    // An unknown provider id does nothing, and the callback's text, with null read as empty, goes
    // to the log under the Workspace tag.
    viewModelScope.launch { modelRepository.getById(providerId)?.let { fetchModels(it) { text -> Log.i("Workspace", text.orEmpty()) } } }
}

/** A subscribed model is a favourite of the picker. */
fun SettingsViewModel.subscribeProviderModel(providerId: Long, modelName: String) = setFavorite(providerId, modelName, true)
fun SettingsViewModel.unsubscribeProviderModel(providerId: Long, modelName: String) = setFavorite(providerId, modelName, false)

private fun SettingsViewModel.setFavorite(providerId: Long, modelName: String, favorite: Boolean) {
    viewModelScope.launch {
        // Toggles only when the model's flag differs from the wanted one, so subscribing twice
        // leaves it subscribed, and an unknown name does nothing.
        val model = modelRepository.getModels(providerId).firstOrNull { it.name == modelName }
        if (model != null && model.isFavorite != favorite) modelRepository.toggleFavorite(model.id)
    }
}

// Memory view model

/** The character's relationship anchor (story state) as a memory event. */
fun MemoryViewModel.loadAnchorContext(characterId: String) {
    viewModelScope.launch {
        // A character with no stored story state gets the no-record message.
        val s = container.settingsRepository.current().characterStoryStates[characterId]
        // A blank anchor shows a default label, followed by affection, trust and tension, with the
        // summary on a new line.
        _events.tryEmit(
            if (s == null) "这个角色还没有关系记录"
            else "关系：${s.anchor.ifBlank { "初识" }} · 好感 ${s.affection} · 信任 ${s.trust} · 张力 ${s.tension}\n${s.summary}"
        )
    }
}

fun MemoryViewModel.exportMemoryCandidateToKnowledgeBook(entry: MemoryEntryEntity) {
    // The event is emitted right after add returns.
    add(entry.title, entry.content, "knowledge")
    _events.tryEmit("已存入知识库：${entry.title}")
}

// The image panel's parameter presets: snapshots of its state by name, for the view model's life.

private val imagePresets = WeakHashMap<ImageGenerationViewModel, MutableStateFlow<Map<String, ImageGenerationUiState>>>()

/**
 * The map is keyed weakly by view model, so a preset map lasts only while its view model is
 * reachable, and synchronized makes getOrPut atomic across threads.
 */
val ImageGenerationViewModel.imageSettings: MutableStateFlow<Map<String, ImageGenerationUiState>>
    get() = synchronized(imagePresets) { imagePresets.getOrPut(this) { MutableStateFlow(emptyMap()) } }

/**
 * Stores the whole current state under the trimmed name and replaces any preset of that name,
 * which is why updateImageSettings makes the same call.
 */
fun ImageGenerationViewModel.createImageSettings(name: String) = imageSettings.update { it + (name.trim() to uiState.value) }
fun ImageGenerationViewModel.updateImageSettings(name: String) = createImageSettings(name)
fun ImageGenerationViewModel.deleteImageSettings(name: String) = imageSettings.update { it - name }

/** The prompt, references, history and a running generation stay. */
fun ImageGenerationViewModel.selectImageSettings(name: String) {
    // An unknown name does nothing.
    val preset = imageSettings.value[name] ?: return
    // The preset's settings replace the state, while the prompt, gallery sources, generating flag,
    // history and message are kept from the current state.
    _uiState.update {
        preset.copy(prompt = it.prompt, gallerySources = it.gallerySources, isGenerating = it.isGenerating, history = it.history, message = it.message)
    }
}

fun ImageGenerationViewModel.setDefaultImageGenerationAdapter(api: String) = updateSelectedApi(api)
fun ImageGenerationViewModel.setDefaultImageTemplate(workflowFileName: String) = updateSelectedComfyWorkflowFileName(workflowFileName)

/** "random" draws a seed per generation; other modes keep the last one. */
fun ImageGenerationViewModel.setDefaultImageGenerationMode(mode: String) = updateRandomizeSeed(mode == "random")

fun ImageGenerationViewModel.setDefaultExpectedProfile(ratio: String) {
    // An unusable ratio leaves width and height unchanged.
    val (w, h) = imageSizeForRatio(ratio) ?: return
    updateWidth(w)
    updateHeight(h)
}

/** A ratio "w:h" as about 512×512 pixels, sides multiples of 64. */
internal fun imageSizeForRatio(ratio: String): Pair<Int, Int>? {
    // Only parts that parse as positive numbers are kept, so a zero, negative or non-numeric side
    // fails the two-part check.
    val parts = ratio.split(':').mapNotNull { it.trim().toDoubleOrNull() }.filter { it > 0 }
    if (parts.size != 2) return null
    // r is the square root of w/h, so 8r and 8/r tiles of 64 keep the area near 512×512. For 16:9,
    // r is about 1.333, which gives 11 and 6 tiles and so 704×384. For 1:1 the result is 512×512.
    val r = sqrt(parts[0] / parts[1])
    return 64 * (8 * r).roundToInt() to 64 * (8 / r).roundToInt()
}

fun ImageGenerationViewModel.setDefaultQualityProfile(profile: String) {
    // The profile "快速" gives 12 steps and CFG 5, "精细" gives 32 and 7.5, and any other string gives
    // 20 and 7.
    val (steps, cfg) = when (profile) {
        "快速" -> 12 to 5f
        "精细" -> 32 to 7.5f
        else -> 20 to 7f
    }
    updateSamplingSteps(steps)
    updateCfgScale(cfg)
}

/** ComfyUI's workflow files, or the image provider's models. */
fun ImageGenerationViewModel.refreshModelsForSelectedAdapter() {
    viewModelScope.launch {
        // For comfyui, the names are the workflow directory's file names, sorted, and list()
        // returning null for a missing directory is read as empty.
        val names = if (uiState.value.selectedApi == "comfyui") comfyWorkflowDir(container.context).list().orEmpty().sorted()
        else container.modelRepository.getModels(container.settingsRepository.current().imageProviderId).map { it.name }
        // An empty list emits the no-models text; otherwise the names are joined with the Chinese
        // enumeration comma.
        _events.tryEmit(if (names.isEmpty()) "没有可用的模型" else "可用：" + names.joinToString("、"))
    }
}

/** The generation is this view model's running coroutine. */
fun ImageGenerationViewModel.cancelGeneration() {
    // Returns at once when no generation is running.
    if (!uiState.value.isGenerating) return
    // Cancels every child job of viewModelScope, which covers any coroutine this view model
    // launched there.
    viewModelScope.coroutineContext.job.children.forEach { it.cancel() }
    // isGenerating is cleared here directly once the jobs are cancelled.
    _uiState.update { it.copy(isGenerating = false) }
}

/**
 * Clears the result by setting message to an empty string, not null.
 */
fun ImageGenerationViewModel.clearResult() = _uiState.update { it.copy(message = "") }

fun ImageGenerationViewModel.generate(prompt: String, context: Context) {
    viewModelScope.launch {
        val s = container.settingsRepository.current()
        // Builds a SettingsUiState holding only the saved image provider id and model name,
        // resolves the API config against all saved models, then calls the generate that takes a
        // prompt and a config.
        generate(prompt, resolveImageApiConfig(SettingsUiState(imageProviderId = s.imageProviderId, imageModelName = s.imageModelName), container.modelRepository.getAll()))
    }
}
