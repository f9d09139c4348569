/*
 * Handles one round of chat with the provider. sendUserMessage stores the user's message and then
 * calls requestReply. requestReply marks uiState as sending and builds the provider messages in
 * order: the system prompt from buildSystemPrompt, the character greeting, then the newest
 * finished history turned into text by requestText. It streams or completes the request and stores
 * the reply, or the error text, as one assistant message. It then clears the sending state, bumps
 * the conversation's updatedAt and, for a finished character reply, adds a story log entry through
 * settingsRepository.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.remote.ChatCompletionRequest
import com.dradedex.app.data.remote.ProviderMessage
import com.dradedex.app.data.remote.WebSearchResult
import com.dradedex.app.data.settings.CharacterStoryLogEntry
import com.dradedex.app.data.settings.SettingsData
import com.dradedex.app.data.settings.applyCharacterStoryLog
import com.dradedex.app.ui.chat.ChatAttachment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/** Stores the user's message, then asks the provider for the reply. */
internal suspend fun ChatViewModel.sendUserMessage(conversationId: String, text: String, attachments: List<ChatAttachment>) {
    // An empty attachment list is stored as an empty string. requestText takes a blank value to
    // mean no attachments and sends the text unchanged.
    val attachmentsJson = if (attachments.isEmpty()) "" else JSONArray(attachments.map {
        JSONObject().put("id", it.id).put("kind", it.kind.name).put("path", it.path).put("name", it.name).put("mimeType", it.mimeType)
    }).toString()
    // The message is inserted before requestReply runs, so the history that requestReply reads
    // already contains it and uses its text as the search query.
    messageRepository.insert(ChatMessageEntity(conversationId = conversationId, role = "user", text = text, attachments = attachmentsJson))
    requestReply(conversationId)
}

/**
 * Sends the conversation to the active provider and stores the reply. While streaming, the reply
 * grows in uiState.streamingAssistant; a failure is stored as an "error" message and its text goes
 * to errorFlow.
 */
internal suspend fun ChatViewModel.requestReply(conversationId: String) {
    // When the conversation is gone, this returns before isSending is set, so uiState is left
    // untouched.
    val conversation = conversationRepository.getById(conversationId) ?: return
    val settings = settingsRepository.current()
    val character = conversation.characterId?.let { characterRepository.getById(it) }
    val startedAt = System.currentTimeMillis()
    // isSending stays true until one of the two resets below runs. It blocks sendMessage and
    // truncateAt meanwhile. The same startedAt is later used to time the thinking duration.
    _uiState.update { it.copy(isSending = true, streamingAssistant = StreamingAssistant(conversationId, startedAt = startedAt)) }
    val stored = try {
        // error() throws IllegalStateException, which the catch below turns into a stored error
        // message and an errorFlow emission rather than a crash.
        val provider = modelRepository.getActive() ?: error("请先在设置中添加并启用服务商")
        // The conversation's own model wins, and a blank one falls back to settings.selectedModel.
        // When both are blank, the request fails here.
        val model = conversation.model.ifBlank { settings.selectedModel }.ifBlank { error("请先选择模型") }
        // Failed replies stay visible in the chat but are never sent back to the provider.
        val history = messageRepository.getMessages(conversationId).filter { it.completionStatus == "finished" }
        val query = history.lastOrNull { it.role == "user" }?.text.orEmpty()
        // Search runs only when it is enabled, a provider URL is set and there is a user query.
        // Anything search throws lands in the catch below and fails the whole reply.
        val results = if (settings.webSearchEnabled && settings.searchProviderUrl.isNotBlank() && query.isNotBlank()) {
            container.webSearchClient.search(settings.searchProviderUrl, settings.searchProviderKey, query)
        } else {
            emptyList()
        }
        val system = buildSystemPrompt(settings, conversation.systemPrompt, character, results)
        val messages = buildList {
            if (system.isNotBlank()) add(ProviderMessage("system", system))
            character?.greeting?.takeIf { it.isNotBlank() }?.let { add(ProviderMessage("assistant", it)) }
            // The window counts only finished history, not the system prompt or greeting. For
            // example, 25 finished messages with contextWindow 10 send the last 10, and a window
            // of 0 or less still sends the last 1.
            history.takeLast(conversation.contextWindow.coerceAtLeast(1)).forEach { add(ProviderMessage(it.role, it.requestText())) }
        }
        val request = ChatCompletionRequest(
            provider.baseUrl, provider.apiKey, model, messages,
            conversation.temperature, conversation.topP, conversation.maxTokens, settings.timeoutSeconds,
        )
        // Either branch returns the full reply text, which is what gets stored. The streaming
        // callback only feeds the live state.
        val reply = if (settings.streamEnabled) {
            container.providerClient.stream(request) { handleStreamDelta(startedAt, it) }
        } else {
            container.providerClient.complete(request)
        }
        // Thinking text comes only from the live streaming state. Its duration runs from startedAt
        // to now, so it covers the whole request.
        val thinking = _uiState.value.streamingAssistant?.thinkingContent.orEmpty()
        ChatMessageEntity(
            conversationId = conversationId,
            role = "assistant",
            text = reply,
            thinkingContent = thinking.ifBlank { null },
            thinkingDuration = if (thinking.isBlank()) null else System.currentTimeMillis() - startedAt,
            speakerCharacterId = character?.id,
        )
    } catch (e: CancellationException) {
        // On cancellation no message is stored and nothing goes to errorFlow. The sending state is
        // reset and the cancellation is rethrown so the coroutine still ends.
        _uiState.update { it.copy(isSending = false, streamingAssistant = null) }
        throw e
    } catch (e: Exception) {
        val message = e.message ?: e.toString()
        _errorFlow.emit(message)
        // Because this message has completionStatus "error", the finished-only filter keeps it out
        // of every later request.
        ChatMessageEntity(conversationId = conversationId, role = "assistant", text = message, completionStatus = "error", speakerCharacterId = character?.id)
    }
    // Stored before the streamed reply is dropped, so the text stays on screen.
    messageRepository.insert(stored)
    _uiState.update { it.copy(isSending = false, streamingAssistant = null) }
    // The conversation is read again rather than reusing the copy from the start. This way,
    // changes saved during the request, such as new generation settings, are not overwritten.
    conversationRepository.getById(conversationId)?.let { conversationRepository.save(it.copy(updatedAt = System.currentTimeMillis())) }
    // A finished round of a character's chat is remembered as a moment of its story (剧情回顾).
    if (character != null && stored.completionStatus == "finished") {
        // This reads the newest user message after the reply was stored. The log keeps at most 30
        // characters of it and 80 of the reply.
        val asked = messageRepository.getMessages(conversationId).lastOrNull { it.role == "user" }?.text.orEmpty()
        val entry = CharacterStoryLogEntry(System.currentTimeMillis(), asked.take(30), stored.text.take(80))
        settingsRepository.update { applyCharacterStoryLog(it, character.id, entry) }
    }
}

/** The message text as sent: attached files are named after it. */
private fun ChatMessageEntity.requestText(): String {
    if (attachments.isBlank()) return text
    // Malformed stored JSON throws here. Since requestText is called inside requestReply's try,
    // that becomes an error reply.
    val array = JSONArray(attachments)
    // optString yields an empty name for an entry without one. For example, files a.png and b.pdf
    // give "text\n[附件：a.png、b.pdf]".
    val names = (0 until array.length()).joinToString("、") { array.getJSONObject(it).optString("name") }
    return "$text\n[附件：$names]"
}

/**
 * The system prompt: the conversation's own prompt, the character, the creative preset while it is
 * on for this character, the user persona, and the web search results.
 */
internal fun buildSystemPrompt(
    settings: SettingsData,
    conversationPrompt: String,
    character: CharacterCardEntity?,
    results: List<WebSearchResult>,
): String {
    // The preset needs all three: a character, that character's flag set to true (a missing entry
    // counts as off) and non-blank preset text.
    val presetOn = character != null && settings.characterCreativePresetEnabled[character.id] == true &&
        settings.creativePresetText.isNotBlank()
    // The !! cannot throw, because presetOn is false whenever character is null.
    val presetAffectsPersona = presetOn && settings.characterCreativePresetAffectsPersona[character!!.id] == true
    // The global persona counts only when enabled, and the character's own user persona is added
    // after it. Blank parts are dropped, so both blank gives no persona section.
    val persona = listOf(
        if (settings.personaEnabled) settings.personaPrompt else "",
        character?.userPersona.orEmpty(),
    ).filter { it.isNotBlank() }.joinToString("\n")
    // Null sections are dropped and the rest are separated by blank lines. When all are absent the
    // result is empty, and requestReply then sends no system message.
    return listOfNotNull(
        conversationPrompt.ifBlank { null },
        character?.let {
            // The first line always holds the character's name, so a character section is never
            // blank even when every other field is.
            listOf(
                "你扮演「${it.name}」。",
                it.systemPrompt,
                if (it.description.isBlank()) "" else "角色设定：${it.description}",
                if (it.scenario.isBlank()) "" else "场景：${it.scenario}",
            ).filter { part -> part.isNotBlank() }.joinToString("\n")
        },
        if (presetOn) {
            (if (presetAffectsPersona) "创作预设（同样用于用户人设）：\n" else "创作预设（仅用于角色）：\n") + settings.creativePresetText
        } else {
            null
        },
        if (persona.isBlank()) null else "用户人设：\n$persona",
        if (results.isEmpty()) null else "联网搜索结果：\n" + results.mapIndexed { i, r -> "${i + 1}. ${r.title}（${r.url}）\n${r.snippet}" }
            .joinToString("\n"),
    ).joinToString("\n\n")
}
