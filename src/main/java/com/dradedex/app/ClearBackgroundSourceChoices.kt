/*
 * Empties the shared list of pending background source choices each time it is invoked.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

private class ClearBackgroundSourceChoices(
    private val backgroundSourceChoices: MutableState<List<PendingBackgroundSelection>>
) : () -> Unit {
    override fun invoke() { backgroundSourceChoices.value = emptyList() }
}
