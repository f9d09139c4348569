package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Opens the parameters from ChatInputBar.
 *
 * Closes the attach sheet before showing the parameters.
 */
internal class OpenParametersAction(
    private val showAttachSheetDelegate: MutableState<Boolean>,
    private val showParametersDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Once this call finishes, the sheet is hidden and the parameters are shown.
        showAttachSheetDelegate.value = false
        showParametersDelegate.value = true
    }
}
