/*
 * Fills a lazy list with the character chat rows in a fixed order: a storyline entry first, then
 * one animated bubble per message, then a bottom anchor. Each bubble takes its thinking text and
 * timing from the live streaming state when it is the in-progress reply, and from the stored
 * message otherwise. Some actions are withheld from the greeting and from the streaming row. The
 * entry row writes true into the caller's showStorylineSheet state.
 */
package com.dradedex.app.ui.character

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.ui.theme.HanaBubbleColors
import com.dradedex.app.viewmodel.ChatUiState

internal fun LazyListScope.CharacterChatLazyContent(
    messages: List<ChatMessageEntity>,
    showStorylineSheet: MutableState<Boolean>,
    uiState: ChatUiState,
    maxBubbleWidth: Float,
    bubbleColors: HanaBubbleColors,
    onDeleteMessage: (ChatMessageEntity) -> Unit,
    onRegenerateMessage: (ChatMessageEntity) -> Unit,
    onEditMessage: (ChatMessageEntity, String) -> Unit,
    onRetryLastUserMessage: () -> Unit,
    onSpeakMessage: (ChatMessageEntity) -> Unit,
    onPlayMessageAudio: (ChatMessageEntity) -> Unit,
    onStopAudio: () -> Unit,
    snackbarHostState: SnackbarHostState,
    showInnerThoughtEntry: MutableState<Boolean>
) {
    // The fixed key keeps this row's identity stable as messages are added or removed.
    item(key = "character-storyline-entry") {
        CharacterStorylineEntry { showStorylineSheet.value = true }
    }

    items(
        messages,
        key = characterMessageKey,
    ) { msg ->
        // Long.MIN_VALUE marks the in-progress streaming reply, -1 the assistant greeting
        val isStreaming = msg.id == Long.MIN_VALUE
        // A greeting needs both the -1 id and the assistant role, so a non-assistant message with
        // id -1 gets the full set of actions.
        val isGreeting = msg.id == -1L && msg.role == "assistant"
        // Because visible is always true, only the enter animation runs: a 300 ms fade combined
        // with a 300 ms slide from characterSlideOffset.
        AnimatedVisibility(
            visible = true,
            enter = fadeIn(tween(300)) + slideInVertically(tween(300), initialOffsetY = characterSlideOffset)
        ) {
            // While streaming, the duration is null and the start time comes from the streaming
            // state, while stored messages get their saved duration and no start time. Delete,
            // regenerate and edit are null for the greeting, and speak is null for the streaming
            // row.
            CharacterMessageBubble(
                msg = msg,
                thinkingContent = if (isStreaming) {
                    // If no streaming reply exists, the text falls back to an empty string.
                    uiState.streamingAssistant?.thinkingContent ?: ""
                } else {
                    msg.thinkingContent ?: ""
                },
                thinkingDuration = if (isStreaming) null else msg.thinkingDuration,
                thinkingStartedAt = if (isStreaming) uiState.streamingAssistant?.startedAt else null,
                maxBubbleWidth = maxBubbleWidth,
                bubbleColors = bubbleColors,
                showInnerThoughtEntry = showInnerThoughtEntry.value,
                onDelete = if (isGreeting) null else onDeleteMessage,
                onRegenerate = if (isGreeting) null else onRegenerateMessage,
                onEdit = if (!isGreeting) onEditMessage else null,
                onRetryLastUserMessage = onRetryLastUserMessage,
                onSpeak = if (isStreaming) null else onSpeakMessage,
                onPlayAudio = onPlayMessageAudio,
                onStopAudio = onStopAudio,
                isPlaying = uiState.voice.playingMessageId == msg.id,
                snackbarHostState = snackbarHostState
            )
        }
    }

    // The anchor is always the last row, after every message.
    item(key = "character-bottom-anchor") {
        CharacterBottomAnchor()
    }
}
