/*
 * Renders one conversation row of a lazy list from the item at a given index. It derives the
 * participant cards, the group and story flags and a relative time, then hands them to
 * ConversationCardContent. It opens a rename dialog when that card sets the shared rename flag.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ConversationEntity

internal class ConversationItemContent(
    val items: List<Any?>,
    val onOpen: (ConversationEntity) -> Unit,
    val onRenameConversation: ((ConversationEntity, String) -> Unit)?,
    val characters: List<CharacterCardEntity>,
    val onExportConversation: ((ConversationEntity, String) -> Unit)?,
    val onDeleteConversation: (ConversationEntity) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The item at this index must be a ConversationEntity, or the cast throws.
        val conv = items[index] as ConversationEntity
        // Keyed on the conversation id, so a reused slot showing another conversation starts with
        // its menu and dialog closed.
        val menuExpanded = remember(conv.id) { mutableStateOf(false) }
        val renameOpen = remember(conv.id) { mutableStateOf(false) }
        // Also keyed on the title, so the draft text resets to the new title after a rename is
        // saved.
        val renameValue = remember(conv.id, conv.title) { mutableStateOf(conv.title) }
        // participant ids are stored as a comma-separated list
        val participantIds = (conv.participantCharacterIds ?: "")
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // Ids with no matching character are dropped, so " a, ,b" with only "a" known yields one
        // participant.
        val participants = participantIds.mapNotNull { id -> characters.firstOrNull { it.id == id } }
        val isGroup = conv.conversationType == "group"
        val isStory = conv.title.startsWith("故事：")
        // Recomputed only when updatedAt changes, not on every recomposition.
        val timeText = remember(conv.updatedAt) { formatTimeAgo(conv.updatedAt) }
        Surface(modifier = Modifier.fillMaxWidth().clickable { onOpen.invoke(conv) }, shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
        ConversationCardContent(isGroup, timeText, conv, participants, isStory, menuExpanded, onRenameConversation, renameOpen, onExportConversation, onDeleteConversation)
    }
        // The dialog is shown only if a rename callback was supplied.
        if (renameOpen.value) {
        val onRename = onRenameConversation
        if (onRename != null) {
            // Saving passes the trimmed text and closes the dialog, and the save button is
            // disabled while the trimmed text is blank.
            AlertDialog(onDismissRequest = { renameOpen.value = false }, confirmButton = { TextButton(onClick = {
                onRename.invoke(conv, renameValue.value.trim())
                renameOpen.value = false
            }, enabled = renameValue.value.trim().isNotBlank()) { Text("保存") } }, dismissButton = { TextButton(onClick = { renameOpen.value = false }) { Text("取消") } }, title = { Text("重命名对话") }, text = {
            OutlinedTextField(value = renameValue.value, onValueChange = { renameValue.value = it }, singleLine = true, label = { Text("名称") })
        })
        }
    }
}
}
