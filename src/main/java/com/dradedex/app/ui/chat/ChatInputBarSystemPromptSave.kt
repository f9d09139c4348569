/*
 * Passes the current system prompt text to the update callback and then hides the editor; the text
 * is read when invoked.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatInputBarSystemPromptSave(
    private val onUpdateSystemPrompt: (String) -> Unit,
    private val systemPromptTextState: MutableState<String>,
    private val showSystemPromptEditorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onUpdateSystemPrompt(systemPromptTextState.value)
        showSystemPromptEditorState.value = false
    }
}
