package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Toggles the model expanded state in ChatInputBar.
 *
 * The incoming boolean argument is ignored; the action flips the current
 * [modelExpandedDelegate] state.
 */
internal class ToggleModelExpandedAction(
    private val modelExpandedDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * The argument is ignored, so two calls with the same value still open and then close.
     */
    override fun invoke(it: Boolean) {
        modelExpandedDelegate.value = !modelExpandedDelegate.value
    }
}
