/*
 * Commits a rename by passing the conversation id and the current rename text to the callback,
 * then setting the menu state to null. The text is sent as is, with no trimming or empty check
 * here.
 */
package com.dradedex.app.ui.sidebar

import androidx.compose.runtime.MutableState

import com.dradedex.app.data.db.entity.ConversationEntity

internal class RenameConversationAction(
    private val onRenameConversation: (String, String) -> Unit,
    private val conv: ConversationEntity,
    private val renameValueState: MutableState<String>,
    private val menuConversationState: MutableState<com.dradedex.app.data.db.entity.ConversationEntity?>
) : () -> Unit {
    override fun invoke() {
        onRenameConversation(conv.id, renameValueState.value)
        menuConversationState.value = null
    }
}
