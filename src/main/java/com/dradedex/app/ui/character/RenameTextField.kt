/*
 * Draws a full-width single-line field bound to the rename text state, writing each edit back
 * through RenameValueChange.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class RenameTextField(
    private val renameValue: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Read during composition, so each write to the state redraws the field with the new text.
        val value = renameValue.value
        val onValueChange = remember(renameValue) {
            RenameValueChange(renameValue)
        }
        OutlinedTextField(
            modifier = Modifier.fillMaxWidth(),
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
        )
    }
}
