package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Toggles the model expanded state in ChatInputBar.
 *
 * The incoming boolean argument is ignored; the action flips the current
 * [modelExpandedState] state.
 */
internal class ToggleModelExpandedAction(
    private val modelExpandedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * The argument is ignored, so two calls with the same value still open and then close.
     */
    override fun invoke(expanded: Boolean) {
        modelExpandedState.value = !modelExpandedState.value
    }
}
