/*
 * Callable action that closes the settings sheet before invoking the pick-background callback, so
 * the sheet is closed first.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class CloseSettingsAndPickBackground(
    private val onPickBackground: () -> Unit,
    private val showSettingsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
        onPickBackground()
    }
}
