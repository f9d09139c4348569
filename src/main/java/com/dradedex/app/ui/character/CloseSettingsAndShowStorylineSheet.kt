/*
 * Callable action that closes the settings sheet and opens the storyline sheet by flipping two
 * shared boolean states.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class CloseSettingsAndShowStorylineSheet(
    private val showSettingsSheet: MutableState<Boolean>,
    private val showStorylineSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
        showStorylineSheet.value = true
    }
}
