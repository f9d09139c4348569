package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Opens the model picker from ChatInputBar.
 *
 * Closes the attach sheet before delegating to the provided callback.
 */
internal class OpenModelPickerAction(
    private val onOpenModelPicker: () -> Unit,
    private val showAttachSheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The sheet is hidden first, so the callback runs with it already closed.
        showAttachSheetState.value = false
        onOpenModelPicker()
    }
}
