/*
 * Callable menu action that sets the shared menu-expanded state to false, then runs the
 * clear-background callback.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ClearBackgroundMenuClick(
    private val onClearBackground: () -> Unit,
    private val topBarMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        topBarMenuExpanded.value = false
        onClearBackground()
    }
}
