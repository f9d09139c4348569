/*
 * Writes each new text from an input callback into the shared rename state.
 */
package com.dradedex.app.ui.sidebar

import androidx.compose.runtime.MutableState

internal class UpdateRenameValueAction(
    private val renameValueState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        renameValueState.value = text
    }
}
