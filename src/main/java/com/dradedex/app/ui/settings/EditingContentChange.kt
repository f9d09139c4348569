/*
 * Writes each new text value into the shared editing-content state, replacing the previous draft.
 */
package com.dradedex.app.ui.settings

import androidx.compose.runtime.MutableState

internal class EditingContentChange(
    private val editingContent: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        editingContent.value = value
    }
}
