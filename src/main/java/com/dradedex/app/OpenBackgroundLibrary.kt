/*
 * Shows the background library by setting its shared visibility flag to true; the target argument
 * is ignored.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

private class OpenBackgroundLibrary(
    private val showBackgroundLibrary: MutableState<Boolean>
) : (com.dradedex.app.manager.BackgroundTarget) -> Unit {
    override fun invoke(t: com.dradedex.app.manager.BackgroundTarget) { showBackgroundLibrary.value = true }
}
