package com.dradedex.app

import androidx.compose.runtime.MutableState

private class SetPendingBackgroundTarget(
    private val pendingBackgroundTarget: MutableState<String>
) : (com.dradedex.app.manager.BackgroundTarget) -> Unit {
    /**
     * The target is kept as its enum name and parsed back by ResolvePendingBackgroundTarget.
     */
    override fun invoke(p0: com.dradedex.app.manager.BackgroundTarget) { pendingBackgroundTarget.value = p0.name }
}
