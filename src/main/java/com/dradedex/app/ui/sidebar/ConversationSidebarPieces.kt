/*
 * Supplies the section header, one swipeable conversation card, and small action objects. Each
 * action captures a conversation plus a callback or a state, so a per-item click handler can be
 * passed wherever a () -> Unit is expected. The card only reports gestures through its lambdas.
 * The select, delete, pin and save actions forward the conversation's id to their callbacks, while
 * the rename and favourites actions write the sidebar's MutableState directly.
 */
package com.dradedex.app.ui.sidebar

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.app.data.db.entity.ConversationEntity

internal val GhostDim = Color(0xFF8A8F98)
internal val PureWhite = Color(0xFFFFFFFF)

@Composable
internal fun SectionHeader(title: String) {
    // The larger top padding keeps a header closer to the group it labels than to the group above
    // it.
    Text(title, fontSize = 13.sp, color = GhostDim, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
}

/**
 * One conversation: tap selects, long press opens its menu, a swipe towards the start asks to
 * delete it (the card springs back either way). The query's first match in the title is marked.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun SwipeableConversationCard(
    conversation: ConversationEntity,
    selectedConversationId: String?,
    query: String,
    onSelect: () -> Unit,
    onOpenRename: () -> Unit,
    onRequestDelete: () -> Unit,
    onTogglePinned: () -> Unit,
    onSaveToKnowledgeBook: () -> Unit,
) {
    // confirmValueChange returns false for every target, so the box never stays dismissed and the
    // card slides back. Only an end-to-start swipe calls onRequestDelete, which leaves deletion to
    // the confirmation.
    val swipe = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.EndToStart) onRequestDelete()
        false
    })
    val title = conversation.title
    // This is the index of the first case-insensitive match, or -1 for a blank query or no match.
    // For example, title "Weekly notes" with query "NOTE" gives 7, so "note" is marked and "s"
    // stays plain.
    val start = if (query.isBlank()) -1 else title.indexOf(query, ignoreCase = true)
    // Start-to-end dismissal is disabled, so the end-aligned delete label is the only background
    // the swipe reveals.
    SwipeToDismissBox(
        swipe,
        backgroundContent = {
            Text("删除", Modifier.fillMaxWidth().padding(16.dp), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.End)
        },
        enableDismissFromStartToEnd = false,
    ) {
        // The selected conversation uses the secondary container colour. A long press opens the
        // menu instead of selecting.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (conversation.id == selectedConversationId) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).combinedClickable(onClick = onSelect, onLongClick = onOpenRename),
        ) {
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    buildAnnotatedString {
                        // The three substrings split the title at the match, so the whole title is
                        // still drawn once, with only the matched span styled.
                        if (start < 0) {
                            append(title)
                        } else {
                            append(title.substring(0, start))
                            withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)) {
                                append(title.substring(start, start + query.length))
                            }
                            append(title.substring(start + query.length))
                        }
                    },
                    Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Both icon buttons follow the weighted title, so a long title is ellipsised
                // instead of pushing them out of the row.
                IconButton(onClick = onSaveToKnowledgeBook) { Icon(Icons.Outlined.StarOutline, "存入知识库") }
                IconButton(onClick = onTogglePinned) {
                    // The filled pin marks a pinned conversation, and the description names the
                    // action a tap will take.
                    Icon(if (conversation.isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin, if (conversation.isPinned) "取消置顶" else "置顶")
                }
            }
        }
    }
}

internal class SelectConversationAction(
    private val onSelectConversation: (String) -> Unit,
    private val conv: ConversationEntity,
) : () -> Unit {
    override fun invoke() = onSelectConversation(conv.id)
}

/** Opens the rename menu of the conversation, starting from its current title. */
internal class OpenRenameAction(
    private val conv: ConversationEntity,
    private val menuConversationState: MutableState<ConversationEntity?>,
    private val renameValueState: MutableState<String>,
) : () -> Unit {
    /**
     * Both writes go to the sidebar's remembered state, and the menu dialog reads renameValue as
     * its title field.
     */
    override fun invoke() {
        renameValueState.value = conv.title
        menuConversationState.value = conv
    }
}

internal class RequestDeleteAction(
    private val onRequestDelete: (String) -> Unit,
    private val conv: ConversationEntity,
) : () -> Unit {
    override fun invoke() = onRequestDelete(conv.id)
}

internal class TogglePinnedAction(
    private val onTogglePinned: (String) -> Unit,
    private val conv: ConversationEntity,
) : () -> Unit {
    override fun invoke() = onTogglePinned(conv.id)
}

internal class SaveToKnowledgeBookAction(
    private val onSaveToKnowledgeBook: (String) -> Unit,
    private val conv: ConversationEntity,
) : () -> Unit {
    override fun invoke() = onSaveToKnowledgeBook(conv.id)
}

/** Flips the favourites section from the state it showed when composed. */
internal class ToggleFavoritesExpandedAction(
    private val showFavoritesState: MutableState<Boolean>,
    private val shown: Boolean,
) : () -> Unit {
    override fun invoke() {
        // The captured value is used, not the state's current one. Invoking the same instance
        // twice therefore sets !shown both times; for example, false becomes true and then stays
        // true.
        showFavoritesState.value = !shown
    }
}
