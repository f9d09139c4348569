/*
 * Draws the rename dialog's cancel text button; clicking it clears the shared open flag.
 */
package com.dradedex.app.ui.character

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CancelRenameButton(
    private val renameOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on the state holder, so recompositions reuse one action object.
        val onClose = remember(renameOpen) {
            CancelRenameAction(renameOpen)
        }
        TextButton(
            onClick = onClose,
            content = CharacterListLabels.renameCancelText,
        )
    }
}
