/*
 * Renders the group dialog's Cancel button, which only clears showGroupDialog and leaves any
 * selection as it is.
 */
package com.dradedex.app.ui.character

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GroupDialogCancelButton(showGroupDialog: MutableState<Boolean>) {
    TextButton(onClick = { showGroupDialog.value = false }) {
        Text("Cancel")
    }
}
