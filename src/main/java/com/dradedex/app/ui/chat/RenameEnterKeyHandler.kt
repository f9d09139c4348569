/*
 * Acts as an onKeyEvent handler for the title field and runs the same rename-then-exit steps as
 * the confirm action.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

import com.dradedex.app.data.db.entity.ConversationEntity

/** Commits the edited title and leaves editing mode when Enter is pressed. */
internal class RenameEnterKeyHandler(
    private val onRenameConversation: (String, String) -> Unit,
    private val currentConversation: ConversationEntity?,
    private val editingTitleValueState: MutableState<String>,
    private val isEditingTitleState: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.key == Key.Enter) {
            onRenameConversation(currentConversation?.id ?: "", editingTitleValueState.value)
            isEditingTitleState.value = false
            // Returning true consumes the Enter event. Any other key returns false so it passes on
            // to other handlers.
            return true
        }
        return false
    }
}
