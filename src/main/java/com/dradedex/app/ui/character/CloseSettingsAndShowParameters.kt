/*
 * Callable action that closes the settings sheet and opens the parameters view by flipping two
 * shared boolean states.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class CloseSettingsAndShowParameters(
    private val showSettingsSheet: MutableState<Boolean>,
    private val showParameters: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
        showParameters.value = true
    }
}
