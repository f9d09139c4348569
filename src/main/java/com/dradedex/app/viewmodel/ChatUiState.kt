/*
 * Holds the chat screen's state as immutable values. ChatUiState is one snapshot kept in the view
 * model's MutableStateFlow and replaced through copy on each change. StreamingAssistant is the
 * reply in flight, and requestReply sets and clears it together with isSending.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.data.settings.CharacterStoryLogEntry
import com.dradedex.app.data.settings.CharacterStoryState

/** The reply being streamed right now, shown as a message with id Long.MIN_VALUE. */
data class StreamingAssistant(
    val conversationId: String,
    val content: String = "",
    val thinkingContent: String = "",
    val startedAt: Long = System.currentTimeMillis(),
)

/**
 * Every change replaces the whole value through copy, so a reader never sees half an update.
 * isSending and streamingAssistant are set and cleared together by requestReply. availableApis and
 * modelList are getters computed from savedModels and models on each access, so they cannot fall
 * out of step with them.
 */
data class ChatUiState(
    val input: String = "",
    val characters: List<CharacterCardEntity> = emptyList(),
    val conversations: List<ConversationEntity> = emptyList(),
    val selectedConversationId: String? = null,
    val messages: List<ChatMessageEntity> = emptyList(),
    val isSending: Boolean = false,
    val streamingAssistant: StreamingAssistant? = null,
    val savedModels: List<SavedModelEntity> = emptyList(),
    val models: List<ModelInfo> = emptyList(),
    val favModels: List<ModelInfo> = emptyList(),
    val favs: List<ChatMessageEntity> = emptyList(),
    val selectedModel: String = "",
    val timeoutSeconds: Int = 60,
    val quickPhrases: List<String> = emptyList(),
    val supportsFile: Boolean = false,
    val supportsImage: Boolean = false,
    val visionConfigured: Boolean = false,
    val webSearchEnabled: Boolean = false,
    val supportsImageOverride: Boolean = false,
    val supportsImageToolOverride: Boolean = false,
    val personaEnabled: Boolean = false,
    val personaPrompt: String = "",
    val streamEnabled: Boolean = true,
    val backgroundIntensity: String = "soft",
    val characterStoryStates: Map<String, CharacterStoryState> = emptyMap(),
    val characterStoryLogs: Map<String, List<CharacterStoryLogEntry>> = emptyMap(),
    val voice: VoiceUiState = VoiceUiState(),
    val backgrounds: BackgroundUiState = BackgroundUiState(),
    val workspace: WorkspaceUiState = WorkspaceUiState(),
) {
    /** The saved providers a request can go to. */
    val availableApis: List<SavedModelEntity>
        get() = savedModels.filter { it.baseUrl.isNotBlank() }

    /** The names of the fetched models. */
    val modelList: List<String>
        get() = models.map { it.name }
}
