package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState
import kotlin.text.toIntOrNull

internal class ParametersBottomSheetApplyAction(
    private val onUpdateParameters: (model: String, temperature: Float, topP: Float, maxTokens: Int, contextWindow: Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val modelValueDelegate: MutableState<String>,
    private val temperatureDelegate: MutableState<Float>,
    private val topPDelegate: MutableState<Float>,
    private val maxTokensTextDelegate: MutableState<String>,
    private val contextLimitDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Reads every state at click time, so the latest edits are the ones sent.
        onUpdateParameters(
            modelValueDelegate.value,
            temperatureDelegate.value,
            topPDelegate.value,
            // Non-numeric max tokens input falls back to 4096
            maxTokensTextDelegate.value.toIntOrNull() ?: 4096,
            contextLimitDelegate.value
        )
        // Dismisses only after the update callback returns, so the sheet never closes before the
        // values are applied.
        onDismiss()
    }
}
