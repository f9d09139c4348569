/*
 * Fills a conversation's dropdown menu with up to four entries: rename, Markdown export, JSON
 * export and delete. Each group appears only when its callback is non-null, so passing null hides
 * it. Rename only touches the shared menu and rename-open flags; export and delete pass their
 * callback, the conversation and the menu flag to small action objects.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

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
            // Rename needs no conversation, so only the two state holders are keys.
            val onClick = remember(menuExpanded, renameOpen) {
                RenameMenuAction(menuExpanded, renameOpen)
            }

            DropdownMenuItem(
                text = CharacterListLabels.conversationRenameText,
                onClick = onClick,
            )
        }

        if (onExportConversation != null) {
            // Keying on the callback and conversation keeps a recycled menu from acting on a
            // previous conversation.
            val onExportMarkdown = remember(menuExpanded, onExportConversation, conversation) {
                ExportMarkdownMenuAction(onExportConversation, conversation, menuExpanded)
            }

            DropdownMenuItem(
                text = CharacterListLabels.conversationExportMarkdownText,
                onClick = onExportMarkdown,
            )

            // Same keys as the Markdown action, so both export entries stay in step.
            val onExportJson = remember(menuExpanded, onExportConversation, conversation) {
                ExportJsonMenuAction(onExportConversation, conversation, menuExpanded)
            }

            DropdownMenuItem(
                text = CharacterListLabels.conversationExportJsonText,
                onClick = onExportJson,
            )
        }

        if (onDeleteConversation != null) {
            // Rebuilt whenever the conversation changes, like the export actions.
            val onClick = remember(menuExpanded, onDeleteConversation, conversation) {
                DeleteMenuAction(onDeleteConversation, conversation, menuExpanded)
            }

            DropdownMenuItem(
                text = CharacterListLabels.conversationDeleteText,
                onClick = onClick,
            )
        }
    }
}
