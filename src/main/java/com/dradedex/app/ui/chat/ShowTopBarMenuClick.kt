/*
 * Click action that expands the top-bar menu by setting the shared state to true.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowTopBarMenuClick(
    private val topBarMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        topBarMenuExpanded.value = true
    }
}
