package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Updates the model value in ChatInputBar.
 *
 * Stores the received value in [modelValueState].
 */
internal class ModelValueChangeAction(
    private val modelValueState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The value is stored as given, with no trimming or checks; blank strings included.
        modelValueState.value = value
    }
}
