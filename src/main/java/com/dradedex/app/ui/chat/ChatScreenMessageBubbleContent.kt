/*
 * Composable content that renders one chat message through MessageBubble and ignores the
 * AnimatedVisibilityScope it receives. When isStreaming is true, the stream start time and
 * thinking text come from uiState.streamingAssistant, and no thinking duration is passed.
 * Otherwise the message's saved duration and thinking text are used, and no start time is passed.
 * The other callbacks, the snackbar host and the width limit are forwarded unchanged.
 */
package com.dradedex.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.viewmodel.ChatUiState

internal class ChatScreenMessageBubbleContent(
    private val message: ChatMessageEntity,
    private val isStreaming: Boolean,
    private val uiState: ChatUiState,
    private val maxBubbleWidth: Dp,
    private val onDeleteMessage: (ChatMessageEntity) -> Unit,
    private val onRegenerateMessage: (ChatMessageEntity) -> Unit,
    private val onEditMessage: (ChatMessageEntity, String) -> Unit,
    private val onEditMessageToInput: (ChatMessageEntity) -> Unit,
    private val onRetryFromMessage: (ChatMessageEntity) -> Unit,
    private val onSaveAttachmentImage: (String) -> Unit,
    private val onRetryLastUserMessage: () -> Unit,
    private val onToggleFavorite: (ChatMessageEntity) -> Unit,
    private val characterAvatarById: Map<String, String>,
    private val snackbarHostState: SnackbarHostState,
    private val showInnerThoughtEntryState: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedVisibilityScope) {
        MessageBubble(
            message = message,
            thinkingDuration = if (isStreaming) {
                null
            } else {
                message.thinkingDuration
            },
            streamStartedAt = if (isStreaming) uiState.streamingAssistant?.startedAt else null,
            maxBubbleWidth = maxBubbleWidth,
            onDeleteMessage = onDeleteMessage,
            onRegenerateMessage = onRegenerateMessage,
            onEditMessage = onEditMessage,
            onEditMessageToInput = onEditMessageToInput,
            onRetryFromMessage = onRetryFromMessage,
            onSaveAttachmentImage = onSaveAttachmentImage,
            onRetryLastUserMessage = onRetryLastUserMessage,
            onToggleFavorite = onToggleFavorite,
            speakerAvatarPath = message.speakerCharacterId?.let(characterAvatarById::get),
            showInnerThoughtOverride = showInnerThoughtEntryState.value,
            snackbarHostState = snackbarHostState,
            thinkingContent = if (isStreaming) {
                uiState.streamingAssistant?.thinkingContent ?: ""
            } else {
                message.thinkingContent ?: ""
            },
        )
    }
}
