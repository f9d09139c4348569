/*
 * Closes the create menu when invoked by clearing the caller's shared showCreateMenu flag.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class DismissCreateMenuAction(private val showCreateMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCreateMenu.value = false
    }
}
