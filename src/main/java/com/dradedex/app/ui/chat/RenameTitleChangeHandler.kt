/*
 * Adapts the title state's setter into an onValueChange callback, storing every edit unfiltered.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

internal class RenameTitleChangeHandler(
    private val editingTitleValueState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        editingTitleValueState.value = newValue
    }
}
