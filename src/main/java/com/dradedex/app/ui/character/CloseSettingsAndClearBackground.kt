/*
 * Callable action that hides the settings sheet by writing false to its shared state, then runs
 * the clear-background callback.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class CloseSettingsAndClearBackground(
    private val onClearBackground: () -> Unit,
    private val showSettingsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
        onClearBackground()
    }
}
