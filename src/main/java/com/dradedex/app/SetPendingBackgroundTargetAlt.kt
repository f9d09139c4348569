/*
 * Behaves like SetPendingBackgroundTarget: it writes the target's enum name into the shared
 * pending state string.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

private class SetPendingBackgroundTargetAlt(
    private val pendingBackgroundTarget: MutableState<String>
) : (com.dradedex.app.manager.BackgroundTarget) -> Unit {
    override fun invoke(target: com.dradedex.app.manager.BackgroundTarget) { pendingBackgroundTarget.value = target.name }
}
