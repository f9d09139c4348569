/*
 * Commits a rename by handing the conversation id and typed name to the callback, then closing the
 * dialog.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState
import com.dradedex.app.data.db.entity.ConversationEntity

internal class ConfirmRenameAction(
    private val onRenameConversation: (String, String) -> Unit,
    private val conversation: ConversationEntity,
    private val renameValue: MutableState<String>,
    private val renameOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onRenameConversation(
            conversation.id,
            renameValue.value,
        )
        // Closing comes after the callback, so a callback that throws leaves the dialog open.
        renameOpen.value = false
    }
}
