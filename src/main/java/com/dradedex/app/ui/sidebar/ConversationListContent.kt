/*
 * Fills a lazy list for the sidebar. It shows a collapsible favorites block first, only when there
 * are favorite messages, then one header per group followed by a card for each conversation in
 * that group. Because the class is a function from LazyListScope, an instance can be passed
 * wherever lazy list content is expected. Card callbacks are wrapped in small action objects that
 * hold a conversation and the shared states for search text, menu target and rename text.
 */
package com.dradedex.app.ui.sidebar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ConversationEntity

internal class ConversationListContent(
    private val favorites: List<ChatMessageEntity>,
    private val grouped: List<Pair<String, List<ConversationEntity>>>,
    private val showFavoritesState: MutableState<Boolean>,
    private val selectedConversationId: String?,
    private val onSelectConversation: (String) -> Unit,
    private val onRequestDelete: (String) -> Unit,
    private val onTogglePinned: (String) -> Unit,
    private val onSaveToKnowledgeBook: (String) -> Unit,
    private val queryState: MutableState<String>,
    private val menuConversationState: MutableState<com.dradedex.app.data.db.entity.ConversationEntity?>,
    private val renameValueState: MutableState<String>
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    /**
     * The order of the calls sets the display order: favorites first, then groups in the order of
     * the grouped list.
     */
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        if (favorites.isNotEmpty()) {
            lazyColumn.item { FavoritesSection(showFavoritesState, favorites) }
        }

        // Header keys and card keys share one key space, so group names and conversation ids must
        // each be unique across the list. The hdr- prefix keeps header keys apart from
        // conversation ids.
        grouped.forEach { (group, items) ->
            lazyColumn.item(key = "hdr-$group") { SectionHeader(group) }
            lazyColumn.items(
                count = items.size,
                key = { index -> items[index].id }
            ) { index ->
                val conv = items[index]

                // Each action is remembered per conversation and callback, so a card keeps the
                // same action object across recompositions until one of them changes. Reading
                // queryState here makes cards recompose when the search text changes.
                SwipeableConversationCard(
                    conv,
                    selectedConversationId,
                    queryState.value,
                    remember(onSelectConversation, conv) { SelectConversationAction(onSelectConversation, conv) },
                    remember(conv) { OpenRenameAction(conv, menuConversationState, renameValueState) },
                    remember(onRequestDelete, conv) { RequestDeleteAction(onRequestDelete, conv) },
                    remember(onTogglePinned, conv) { TogglePinnedAction(onTogglePinned, conv) },
                    remember(onSaveToKnowledgeBook, conv) { SaveToKnowledgeBookAction(onSaveToKnowledgeBook, conv) }
                )
            }
        }
    }
}

/**
 * Draws the clickable header text and, under it, the favorite messages, which are shown only while
 * the shared flag is true.
 */
@Composable
private fun FavoritesSection(
    showFavoritesState: MutableState<Boolean>,
    favorites: List<ChatMessageEntity>
) {
    var showFavs by showFavoritesState

    // The first padding lies outside the click area and the second inside it, so the tap target is
    // the text plus 6 dp above and below.
    Text(
        "收藏",
        fontSize = 13.sp,
        color = GhostDim,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 6.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = ToggleFavoritesExpandedAction(showFavoritesState, showFavs)
            )
            .padding(vertical = 6.dp)
    )

    // The list expands in 160 ms and collapses in 140 ms.
    AnimatedVisibility(
        visible = showFavs,
        enter = expandVertically(animationSpec = tween(durationMillis = 160)),
        exit = shrinkVertically(animationSpec = tween(durationMillis = 140))
    ) {
        androidx.compose.foundation.layout.Column {
            // Each message is trimmed and its newlines are turned into spaces, then it is cut to
            // two lines with an ellipsis; for example "  a\nb " shows as "a b".
            favorites.forEach { msg ->
                Text(
                    msg.text.trim().replace("\n", " "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = PureWhite,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp)
                )
            }
        }
    }
}
