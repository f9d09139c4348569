/*
 * Handles dismissal of the rename dialog by clearing the shared open flag.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class DismissRenameDialog(private val renameOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        renameOpen.value = false
    }
}
