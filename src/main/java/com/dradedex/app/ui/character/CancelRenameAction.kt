/*
 * Closes the rename dialog by setting the shared open flag to false.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class CancelRenameAction(
    private val renameOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        renameOpen.value = false
    }
}
