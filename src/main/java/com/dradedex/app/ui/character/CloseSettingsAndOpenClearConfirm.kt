/*
 * Callable action that swaps one sheet for another: it sets the settings flag false and the
 * clear-confirmation flag true.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class CloseSettingsAndOpenClearConfirm(
    private val showSettingsSheet: MutableState<Boolean>,
    private val showClearConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
        showClearConfirm.value = true
    }
}
