/*
 * Hides the background library by setting its shared visibility flag to false.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

private class CloseBackgroundLibrary(
    private val showBackgroundLibrary: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showBackgroundLibrary.value = false }
}
