package com.dradedex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.unit.Dp
import com.dradedex.app.data.db.entity.ChatMessageEntity
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.dradedex.app.R
import com.dradedex.app.data.db.entity.CharacterCardEntity

/** The network banner's states: online, offline, and back online after a loss. */
enum class NetworkBannerState { Connected, Disconnected, Reconnected }

@Composable
internal fun PersonaMenuItemText() {
    Text(stringResource(R.string.chat_menu_persona))
}

@Composable
internal fun ClearBackgroundMenuItemText() {
    Text(stringResource(R.string.chat_menu_clear_background))
}

@Composable
internal fun ClearBackgroundMenuItemIcon() {
    Icon(Icons.Default.Delete, contentDescription = null)
}

/** The banner's content: the state's text and a dismiss action. */
internal fun networkStatusContent(
    state: NetworkBannerState,
    onDismiss: () -> Unit,
    colorDelegate: State<Color>,
    contentColor: Color,
): @Composable () -> Unit = {
    TODO("workspace")
}

/** The avatars and names of a group chat's participants. */
@Composable
internal fun GroupParticipantStrip(participants: List<CharacterCardEntity>) {
    TODO("workspace")
}

/** One message of the main chat, with its actions. */
@Composable
internal fun MessageBubble(
    message: ChatMessageEntity,
    thinkingDuration: Long?,
    streamStartedAt: Long?,
    maxBubbleWidth: Dp,
    onDeleteMessage: (ChatMessageEntity) -> Unit,
    onRegenerateMessage: (ChatMessageEntity) -> Unit,
    onEditMessage: (ChatMessageEntity, String) -> Unit,
    onEditMessageToInput: (ChatMessageEntity) -> Unit,
    onRetryFromMessage: (ChatMessageEntity) -> Unit,
    onSaveAttachmentImage: (String) -> Unit,
    onRetryLastUserMessage: () -> Unit,
    onToggleFavorite: (ChatMessageEntity) -> Unit,
    speakerAvatarPath: String?,
    showInnerThoughtOverride: Boolean,
    snackbarHostState: SnackbarHostState,
    thinkingContent: String,
) {
    TODO("workspace")
}
