/*
 * Click action that only collapses the top-bar menu by writing false to the shared state.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

internal class HideTopBarMenuClick(
    private val topBarMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        topBarMenuExpanded.value = false
    }
}
