package com.dradedex.app.viewmodel

import android.os.Environment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the conversation as Markdown or JSON into the app's Downloads folder; onResult gets the
 * file name, or the failure's text.
 */
internal suspend fun ChatViewModel.writeConversationExport(conversationId: String, asMarkdown: Boolean, onResult: (Boolean, String) -> Unit) {
    val result = runCatching {
        val conversation = conversationRepository.getById(conversationId) ?: error("对话不存在")
        val messages = messageRepository.getMessages(conversationId)
        // A reply carries its speaker's name: the group member who spoke, else the conversation's character.
        val names = _uiState.value.characters.associate { it.id to it.name }
        val text = if (asMarkdown) {
            "# ${conversation.title}\n\n" + messages.joinToString("\n\n") {
                val speaker = if (it.role == "user") "我" else names[it.speakerCharacterId ?: conversation.characterId] ?: conversation.title
                "**$speaker**：${it.text}"
            }
        } else {
            JSONObject().put("title", conversation.title).put("messages", JSONArray(messages.map {
                JSONObject().put("role", it.role).put("text", it.text).put("timestamp", it.timestamp)
            })).toString(2)
        }
        val name = "${conversation.title}-${System.currentTimeMillis()}.${if (asMarkdown) "md" else "json"}"
        withContext(Dispatchers.IO) {
            val dir = container.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: container.context.filesDir
            File(dir, name).writeText(text)
        }
        name
    }
    onResult(result.isSuccess, result.getOrElse { it.message ?: it.toString() })
}
