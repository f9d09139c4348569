/*
 * Builds a confirm callback that sends the conversation id and edited title to
 * onRenameConversation, then leaves editing mode. A null conversation sends an empty id.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.dradedex.app.data.db.entity.ConversationEntity

internal fun createRenameConfirmAction(
    onRenameConversation: (String, String) -> Unit,
    currentConversation: ConversationEntity?,
    editingTitleValueState: MutableState<String>,
    isEditingTitleState: MutableState<Boolean>,
): () -> Unit = {
    onRenameConversation(currentConversation?.id ?: "", editingTitleValueState.value)
    isEditingTitleState.value = false
}
