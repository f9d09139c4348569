/*
 * Renders the group dialog's confirm button, which passes the chosen characters to
 * onCreateGroupChat and then closes the dialog.
 */
package com.dradedex.app.ui.character

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dradedex.app.data.db.entity.CharacterCardEntity

@Composable
internal fun GroupChatButtonContent(
    onCreateGroupChat: (List<CharacterCardEntity>) -> Unit,
    characters: List<CharacterCardEntity>,
    selectedGroupIds: MutableState<Set<String>>,
    showGroupDialog: MutableState<Boolean>,
) {
    // Filtering keeps the order of characters, not the order of selection. Selected ids with no
    // matching character are dropped, so the callback can receive fewer entries than selected.
    TextButton(
        onClick = {
            onCreateGroupChat(characters.filter { selectedGroupIds.value.contains(it.id) })
            showGroupDialog.value = false
        },
        // A group chat needs at least two selected characters
        enabled = selectedGroupIds.value.size >= 2,
    ) {
        Text("Create")
    }
}
