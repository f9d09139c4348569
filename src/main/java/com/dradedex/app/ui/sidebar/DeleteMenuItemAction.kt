/*
 * Handles the delete menu entry for one conversation. It records that conversation as pending
 * deletion in a shared state, then sets the menu state to null.
 */
package com.dradedex.app.ui.sidebar

import androidx.compose.runtime.MutableState

import com.dradedex.app.data.db.entity.ConversationEntity

internal class DeleteMenuItemAction(
    private val conv: ConversationEntity,
    private val deletingConversationState: MutableState<com.dradedex.app.data.db.entity.ConversationEntity?>,
    private val menuConversationState: MutableState<com.dradedex.app.data.db.entity.ConversationEntity?>
) : () -> Unit {
    override fun invoke() {
        deletingConversationState.value = conv
        menuConversationState.value = null
    }
}
