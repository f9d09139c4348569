package com.dradedex.app.ui.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dradedex.app.data.db.entity.ConversationEntity

internal val GhostDim = Color(0xFF8A8F98)
internal val PureWhite = Color(0xFFFFFFFF)

@Composable
internal fun SectionHeader(title: String) {
    TODO("workspace")
}

@Composable
internal fun SwipeableConversationCard(
    conversation: ConversationEntity,
    selectedConversationId: String?,
    query: String,
    onSelect: () -> Unit,
    onOpenRename: () -> Unit,
    onRequestDelete: () -> Unit,
    onTogglePinned: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    TODO("workspace")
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
    override fun invoke() {
        renameValueState.value = conv.title
        menuConversationState.value = conv
    }
}

internal class RequestDeleteAction(
    private val onDeleteConversation: (String) -> Unit,
    private val conv: ConversationEntity,
) : () -> Unit {
    override fun invoke() = onDeleteConversation(conv.id)
}

internal class TogglePinnedAction(
    private val onTogglePinned: (String) -> Unit,
    private val conv: ConversationEntity,
) : () -> Unit {
    override fun invoke() = onTogglePinned(conv.id)
}

internal class ToggleFavoriteAction(
    private val onToggleFav: (String) -> Unit,
    private val conv: ConversationEntity,
) : () -> Unit {
    override fun invoke() = onToggleFav(conv.id)
}

/** Flips the favourites section from the state it showed when composed. */
internal class ResetFavoritesExpandedAction(
    private val showFavoritesState: MutableState<Boolean>,
    private val shown: Boolean,
) : () -> Unit {
    override fun invoke() {
        showFavoritesState.value = !shown
    }
}
