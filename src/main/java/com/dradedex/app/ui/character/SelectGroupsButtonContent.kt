/*
 * Renders a tonal button whose click writes to two MutableState holders passed in by the caller,
 * so the caller's composition reacts to both the reset selection and the opened dialog.
 */
package com.dradedex.app.ui.character

import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SelectGroupsButtonContent(
    private val selectedGroupIds: MutableState<Set<String>>,
    private val showGroupDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Clears the current group selection and opens the group dialog.
        val openGroupDialog = remember {
            {
                // Clearing happens first, so the dialog appears with an empty selection; remember
                // has no keys, so this lambda keeps the holders seen first.
                selectedGroupIds.value = emptySet()
                showGroupDialog.value = true
            }
        }
        FilledTonalButton(onClick = openGroupDialog, content = selectGroupsButtonLabel)
    }
}
