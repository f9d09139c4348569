/*
 * Draws the rename dialog's save button, which forwards the typed name for the conversation and
 * closes the dialog through a ConfirmRenameAction.
 */
package com.dradedex.app.ui.character

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dradedex.app.data.db.entity.ConversationEntity

internal class RenameConfirmButton(
    private val onRenameConversation: (String, String) -> Unit,
    private val conversation: ConversationEntity,
    private val renameValue: MutableState<String>,
    private val renameOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // All four inputs are keys, so a changed callback or conversation rebuilds the action.
        val onConfirm = remember(onRenameConversation, conversation, renameValue, renameOpen) {
            ConfirmRenameAction(
                onRenameConversation,
                conversation,
                renameValue,
                renameOpen,
            )
        }
        TextButton(
            onClick = onConfirm,
            enabled = renameValue.value.isNotBlank(),
            content = CharacterListLabels.renameSaveText,
        )
    }
}
