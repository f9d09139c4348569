/*
 * Draws one message of the character chat as a bubble that opens an action menu when tapped. Above
 * the bubble it can show a collapsible block of inner thoughts, and it has an edit dialog.
 * CharacterMessageBubble uses one lazy regex to split a reply into the text it shows and the
 * <think> sections. It merges those sections with the separately passed reasoning text and keeps
 * its menu, thoughts and editing flags in remembered state. The top-level values give each message
 * its list key and its slide-in offset.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.ui.theme.HanaBubbleColors
import kotlinx.coroutines.launch

/** Each message keyed by its id: the greeting is -1 and the streaming reply Long.MIN_VALUE. */
internal val characterMessageKey: (ChatMessageEntity) -> Any = { it.id }

/** New messages slide in from a quarter of their height below. */
internal val characterSlideOffset: (Int) -> Int = { it / 4 }

/** Inner thoughts written into a reply as <think>…</think>. */
private val innerThoughtRegex = Regex("<think>([\\s\\S]*?)</think>")

/**
 * A plain text button for the storyline recap; the caller decides what the tap opens.
 */
@Composable
internal fun CharacterStorylineEntry(onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.padding(vertical = 4.dp)) { Text("📖 剧情回顾") }
}

/**
 * Only a fixed 12 dp vertical gap.
 */
@Composable
internal fun CharacterBottomAnchor() {
    Spacer(Modifier.height(12.dp))
}

/**
 * One message. Tapping it opens its actions; a null action is not offered. The inner thoughts
 * (the reasoning text and any <think> parts of the reply) show behind an entry while it is on.
 */
@Composable
internal fun CharacterMessageBubble(
    msg: ChatMessageEntity,
    thinkingContent: String,
    thinkingDuration: Long?,
    thinkingStartedAt: Long?,
    maxBubbleWidth: Float,
    bubbleColors: HanaBubbleColors,
    showInnerThoughtEntry: Boolean,
    onDelete: ((ChatMessageEntity) -> Unit)?,
    onRegenerate: ((ChatMessageEntity) -> Unit)?,
    onEdit: ((ChatMessageEntity, String) -> Unit)?,
    onRetryLastUserMessage: () -> Unit,
    onSpeak: ((ChatMessageEntity) -> Unit)?,
    onPlayAudio: (ChatMessageEntity) -> Unit,
    onStopAudio: () -> Unit,
    isPlaying: Boolean,
    snackbarHostState: SnackbarHostState,
) {
    // Only the exact role "user" is placed on the right; every other role is drawn on the
    // assistant side.
    val isUser = msg.role == "user"
    val isStreaming = msg.completionStatus == "streaming"
    // The trimmed reasoning text comes first, then each <think> section in order, with empty parts
    // dropped and the rest joined by a blank line. The non-greedy pattern stops at the nearest
    // closing tag, so two blocks become two parts, and an opening tag with no closing tag is not
    // matched.
    val innerThoughts = (listOf(thinkingContent.trim()) + innerThoughtRegex.findAll(msg.text).map(InnerThoughtGroupTrimmer))
        .filter { it.isNotEmpty() }
        .joinToString("\n\n")
    // All closed think blocks are removed from the shown text. For example,
    // "<think>x</think>\nHello" is shown as "Hello".
    val shownText = msg.text.replace(innerThoughtRegex, "").trim()
    var menuExpanded by remember { mutableStateOf(false) }
    var thoughtsExpanded by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
            // The thoughts entry appears only when the caller allows it and there is some thought
            // text to show.
            if (showInnerThoughtEntry && innerThoughts.isNotEmpty()) {
                val label = when {
                    // A start time means thinking is still running, and it takes priority over a
                    // duration. A duration in milliseconds is shown in whole seconds, so 2500
                    // becomes "2 秒".
                    thinkingStartedAt != null -> "思考中…"
                    thinkingDuration != null -> "内心想法（${thinkingDuration / 1000} 秒）"
                    else -> "内心想法"
                }
                TextButton(onClick = { thoughtsExpanded = !thoughtsExpanded }) { Text(if (thoughtsExpanded) "收起$label" else label) }
                if (thoughtsExpanded) {
                    Text(innerThoughts, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.widthIn(max = maxBubbleWidth.dp).padding(bottom = 4.dp))
                }
            }
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = when {
                    msg.completionStatus == "error" -> MaterialTheme.colorScheme.errorContainer
                    isUser -> bubbleColors.userContainer
                    else -> bubbleColors.assistantContainer
                },
                contentColor = when {
                    msg.completionStatus == "error" -> MaterialTheme.colorScheme.onErrorContainer
                    isUser -> bubbleColors.userContent
                    else -> bubbleColors.assistantContent
                },
                modifier = Modifier.widthIn(max = maxBubbleWidth.dp).clickable(enabled = !isStreaming) { menuExpanded = true },
            ) {
                // An empty streaming reply shows "…", while an empty finished message draws an
                // empty bubble.
                Text(shownText.ifEmpty { if (isStreaming) "…" else "" }, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // This local helper closes the menu before running each action.
                @Composable
                fun item(label: String, action: () -> Unit) = DropdownMenuItem(text = { Text(label) }, onClick = {
                    menuExpanded = false
                    action()
                })
                item("复制") {
                    // Only the shown text is copied, without the think sections. showSnackbar
                    // suspends, so it runs in the remembered scope.
                    clipboard.setText(AnnotatedString(shownText))
                    scope.launch { snackbarHostState.showSnackbar("已复制") }
                }
                if (onEdit != null) item("编辑") { editing = true }
                if (onRegenerate != null) item("重新生成") { onRegenerate(msg) }
                // Retry is offered only on an error bubble, and it always retries the last user
                // message rather than this one.
                if (msg.completionStatus == "error") item("重试") { onRetryLastUserMessage() }
                if (!isUser && onSpeak != null) item("朗读") { onSpeak(msg) }
                // The play and stop entries are exclusive: while isPlaying is true only stop is
                // offered, and play also needs a saved audio path.
                if (msg.audioPath != null && !isPlaying) item("播放语音") { onPlayAudio(msg) }
                if (isPlaying) item("停止播放") { onStopAudio() }
                if (onDelete != null) item("删除") { onDelete(msg) }
            }
        }
    }

    // The draft is remembered inside this branch, so it is dropped when the dialog closes and
    // starts from the raw text, think sections included, each time the dialog opens. Save sends
    // the draft untrimmed.
    if (editing && onEdit != null) {
        var draft by remember { mutableStateOf(msg.text) }
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("编辑消息") },
            text = { OutlinedTextField(draft, { draft = it }, modifier = Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(onClick = {
                    editing = false
                    onEdit(msg, draft)
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("取消") } },
        )
    }
}
