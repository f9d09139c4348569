package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Updates the model value in ChatInputBar.
 *
 * Stores the received value in [modelValueDelegate].
 */
internal class ModelValueChangeAction(
    private val modelValueDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The value is stored as given, with no trimming or checks; blank strings included.
        modelValueDelegate.value = it
    }
}
