/*
 * Menu action that collapses the top-bar menu and then invokes the persona toggle callback.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

internal class TogglePersonaMenuClick(
    private val onTogglePersona: () -> Unit,
    private val topBarMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        topBarMenuExpanded.value = false
        onTogglePersona()
    }
}
