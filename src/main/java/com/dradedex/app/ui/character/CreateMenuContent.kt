/*
 * Fills a dropdown menu with four create actions. Each item first closes the menu by clearing
 * showCreateMenu. Three items then call a caller-supplied callback, while the group chat item
 * opens the group dialog through shared state instead. The menu flag, selected ids and dialog flag
 * are MutableState values owned by the caller, so these writes recompose whatever UI reads them.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.CreateMenuContent(
    onCreateCharacter: () -> Unit,
    onImportCharacterJson: () -> Unit,
    onCreateStory: () -> Unit,
    showCreateMenu: MutableState<Boolean>,
    selectedGroupIds: MutableState<Set<String>>,
    showGroupDialog: MutableState<Boolean>,
) {
    // In every item here the menu flag is cleared before anything else runs, so the menu is
    // dismissed whatever the callback goes on to do.
    DropdownMenuItem(
        text = { Text("Create character") },
        onClick = {
            showCreateMenu.value = false
            onCreateCharacter()
        },
    )
    DropdownMenuItem(
        text = { Text("Import character JSON") },
        onClick = {
            showCreateMenu.value = false
            onImportCharacterJson()
        },
        leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text("Create story") },
        onClick = {
            showCreateMenu.value = false
            onCreateStory()
        },
    )
    // Unlike the other items, this one calls no callback, and the group dialog appears only
    // through the caller's showGroupDialog state.
    DropdownMenuItem(
        text = { Text("Group chat") },
        onClick = {
            showCreateMenu.value = false
            // Start a fresh selection each time the group dialog opens
            selectedGroupIds.value = emptySet()
            showGroupDialog.value = true
        },
        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
    )
}
