package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Opens the parameters from ChatInputBar.
 *
 * Closes the attach sheet before showing the parameters.
 */
internal class OpenParametersAction(
    private val showAttachSheetState: MutableState<Boolean>,
    private val showParametersState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Once this call finishes, the sheet is hidden and the parameters are shown.
        showAttachSheetState.value = false
        showParametersState.value = true
    }
}
