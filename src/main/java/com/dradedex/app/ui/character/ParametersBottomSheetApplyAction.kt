/*
 * Reads the current values of five Compose states, passes them to the update callback in one call,
 * then calls the dismiss callback.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState
import kotlin.text.toIntOrNull

internal class ParametersBottomSheetApplyAction(
    private val onUpdateParameters: (model: String, temperature: Float, topP: Float, maxTokens: Int, contextWindow: Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val modelValue: MutableState<String>,
    private val temperature: MutableState<Float>,
    private val topP: MutableState<Float>,
    private val maxTokensText: MutableState<String>,
    private val contextLimit: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Only max tokens is held as text, so it is parsed here; for example, "2k" is sent as
        // 4096.
        onUpdateParameters(
            modelValue.value,
            temperature.value,
            topP.value,
            // Non-numeric max tokens input falls back to 4096
            maxTokensText.value.toIntOrNull() ?: 4096,
            contextLimit.value
        )
        // Dismissal runs only after onUpdateParameters returns, so if that callback throws,
        // onDismiss is skipped.
        onDismiss()
    }
}
