/*
 * Stores each edit of the rename field into the shared text state, unfiltered.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class RenameValueChange(
    private val renameValue: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        renameValue.value = value
    }
}
