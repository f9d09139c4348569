/*
 * Builds the Compose pieces of the main chat screen: menu item labels and an icon, the network
 * banner's content, a scrolling strip of group participants, and the row that shows one message.
 * The banner content is returned as a lambda, and it reads the dot colour from a State inside that
 * lambda, so colour changes are picked up where the banner is composed. The message row reads
 * image paths from the message's attachments JSON. It hands the callbacks to
 * CharacterMessageBubble only for stored messages, and it shows the favourite and retry controls
 * only for those.
 */
package com.dradedex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dradedex.app.data.db.entity.ChatMessageEntity
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.dradedex.app.R
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.ui.character.CharacterAvatar
import com.dradedex.app.ui.character.CharacterMessageBubble
import com.dradedex.app.ui.theme.HanaBubbleColors
import java.io.File
import org.json.JSONArray

/** The network banner's states: online, offline, and back online after a loss. */
enum class NetworkBannerState { Connected, Disconnected, Reconnected }

@Composable
internal fun PersonaMenuItemText() {
    Text(stringResource(R.string.chat_menu_persona))
}

/**
 * Labels come from string resources, so they follow the app's locale.
 */
@Composable
internal fun ClearBackgroundMenuItemText() {
    Text(stringResource(R.string.chat_menu_clear_background))
}

@Composable
internal fun ClearBackgroundMenuItemIcon() {
    // A null content description makes screen readers skip this icon.
    Icon(Icons.Default.Delete, contentDescription = null)
}

/** The banner's content: the state's text and a dismiss action. */
internal fun networkStatusContent(
    state: NetworkBannerState,
    onDismiss: () -> Unit,
    dotColorState: State<Color>,
    contentColor: Color,
): @Composable () -> Unit = {
    Row(Modifier.padding(start = 14.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // An 8dp dot clipped to a circle, whose colour is read from the State on each composition.
        Box(Modifier.size(8.dp).clip(CircleShape).background(dotColorState.value))
        Text(
            when (state) {
                NetworkBannerState.Connected -> "网络已连接"
                NetworkBannerState.Disconnected -> "网络已断开，消息暂时无法发送"
                NetworkBannerState.Reconnected -> "网络已恢复"
            },
            Modifier.weight(1f).padding(start = 10.dp),
            color = contentColor,
            style = MaterialTheme.typography.bodySmall,
        )
        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭", tint = contentColor) }
    }
}

/** The avatars and names of a group chat's participants. */
@Composable
internal fun GroupParticipantStrip(participants: List<CharacterCardEntity>) {
    // Horizontal scrolling keeps a long participant list reachable instead of clipping it; an
    // empty list leaves an empty row.
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        participants.forEach {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CharacterAvatar(it.avatarUrl, Modifier.size(24.dp))
                Text(it.name, Modifier.padding(start = 4.dp), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * One message of the main chat, with its actions: the character chat's bubble (copy, edit,
 * regenerate, retry, delete), the speaker's avatar, and below it favourite, back to the input,
 * retry from here and saving its images.
 */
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
    // The streamed reply (id Long.MIN_VALUE) is not stored yet, so it has no actions of its own.
    val stored = message.id != Long.MIN_VALUE
    // Keyed on the attachments string, so the JSON is parsed again only when it changes. Blank
    // input gives no images, entries whose kind is not IMAGE are dropped, and a missing path
    // becomes an empty string. For example,
    // [{"kind":"IMAGE","path":"/a.png"},{"kind":"FILE","path":"/b"}] yields ["/a.png"].
    val images = remember(message.attachments) {
        if (message.attachments.isBlank()) emptyList() else JSONArray(message.attachments).let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }.filter { it.optString("kind") == "IMAGE" }.map { it.optString("path") }
        }
    }
    Row(verticalAlignment = Alignment.Top) {
        // Without a speaker path there is no avatar, and the column takes the whole row.
        if (speakerAvatarPath != null) CharacterAvatar(speakerAvatarPath, Modifier.padding(top = 8.dp, end = 6.dp).size(32.dp))
        // User messages align to the end; every other role aligns to the start.
        Column(Modifier.weight(1f), horizontalAlignment = if (message.role == "user") Alignment.End else Alignment.Start) {
            // takeIf turns delete, regenerate and edit into null for the streamed reply, while
            // retry-last-user-message is always passed. The width goes in as its raw dp number.
            CharacterMessageBubble(
                message, thinkingContent, thinkingDuration, streamStartedAt, maxBubbleWidth.value, HanaBubbleColors.current(),
                showInnerThoughtOverride, onDeleteMessage.takeIf { stored }, onRegenerateMessage.takeIf { stored },
                onEditMessage.takeIf { stored }, onRetryLastUserMessage, null,
                // The main chat keeps no message audio, so nothing is ever playing here.
                ChatScreenNoOpMessageAction, {}, false, snackbarHostState,
            )
            // Each image gets a 160dp thumbnail followed by a button that passes that image's path
            // to the save callback.
            images.forEach { path ->
                AsyncImage(File(path), null, Modifier.size(160.dp).clip(MaterialTheme.shapes.medium))
                TextButton(onClick = { onSaveAttachmentImage(path) }) { Text("保存图片") }
            }
            if (stored) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { onToggleFavorite(message) }) {
                        // Both the icon and its description flip with isFavorite.
                        Icon(if (message.isFavorite) Icons.Filled.Star else Icons.Outlined.StarOutline, if (message.isFavorite) "取消收藏" else "收藏")
                    }
                    // Only user messages can be sent back to the input box; retry from here is
                    // offered for every stored message.
                    if (message.role == "user") TextButton(onClick = { onEditMessageToInput(message) }) { Text("放回输入框") }
                    TextButton(onClick = { onRetryFromMessage(message) }) { Text("从这里重试") }
                }
            }
        }
    }
}
