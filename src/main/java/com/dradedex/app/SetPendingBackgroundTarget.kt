/*
 * Stores a BackgroundTarget's enum name in the shared pending string, so it can later be read back
 * by name.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

private class SetPendingBackgroundTarget(
    private val pendingBackgroundTarget: MutableState<String>
) : (com.dradedex.app.manager.BackgroundTarget) -> Unit {
    override fun invoke(target: com.dradedex.app.manager.BackgroundTarget) { pendingBackgroundTarget.value = target.name }
}
