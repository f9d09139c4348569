/*
 * Closes the group dialog when invoked by setting the caller's shared showGroupDialog state to
 * false.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class CloseGroupDialogAction(private val showGroupDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showGroupDialog.value = false
    }
}
