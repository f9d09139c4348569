package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Lists the conversation actions. Each entry shows only when its callback is non-null, so passing
 * null hides that action entirely.
 */
internal class ConversationMenuContent(
    private val onRenameConversation: ((String, String) -> Unit)?,
    private val menuExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val renameOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val onExportConversation: ((String, Boolean) -> Unit)?,
    private val conversation: com.dradedex.app.data.db.entity.ConversationEntity,
    private val onDeleteConversation: ((String) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (onRenameConversation != null) {
            val itemsText = `ComposableSingletons$CharacterListScreenKt`.lambda_25

            // Keyed on both state objects, so the remembered click handler is rebuilt whenever
            // either one is replaced.
            val onClick = remember(menuExpanded, renameOpen) {
                RenameMenuAction(menuExpanded, renameOpen)
            }

            DropdownMenuItem(
                text = itemsText,
                onClick = onClick,
            )
        }

        if (onExportConversation != null) {
            val itemsText = `ComposableSingletons$CharacterListScreenKt`.lambda_26

            // Also keyed on the conversation, so the click never acts on a conversation the menu
            // no longer shows.
            val onClick = remember(menuExpanded, onExportConversation, conversation) {
                ExportMenuAction(onExportConversation, conversation, menuExpanded)
            }

            DropdownMenuItem(
                text = itemsText,
                onClick = onClick,
            )

            // The second export entry shares the first one's callback and keys.
            val itemsText2 = `ComposableSingletons$CharacterListScreenKt`.lambda_27

            val onClick2 = remember(menuExpanded, onExportConversation, conversation) {
                ExportSecondMenuAction(onExportConversation, conversation, menuExpanded)
            }

            DropdownMenuItem(
                text = itemsText2,
                onClick = onClick2,
            )
        }

        if (onDeleteConversation != null) {
            val itemsText = `ComposableSingletons$CharacterListScreenKt`.lambda_28

            val onClick = remember(menuExpanded, onDeleteConversation, conversation) {
                DeleteMenuAction(onDeleteConversation, conversation, menuExpanded)
            }

            DropdownMenuItem(
                text = itemsText,
                onClick = onClick,
            )
        }
    }
}
