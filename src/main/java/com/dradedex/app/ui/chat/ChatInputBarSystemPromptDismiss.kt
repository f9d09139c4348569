/*
 * Closes the system prompt editor by clearing its visibility flag; no text state is touched.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatInputBarSystemPromptDismiss(
    private val showSystemPromptEditorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSystemPromptEditorState.value = false
    }
}
