/*
 * Turns the pending target string back into a BackgroundTarget by enum name, falling back to HOME
 * when the name does not match.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

private class ResolvePendingBackgroundTarget(private val pendingBackgroundTarget: MutableState<String>) : () -> com.dradedex.app.manager.BackgroundTarget {
    /**
     * valueOf throws on an unknown name; runCatching turns that into HOME.
     */
    override fun invoke(): com.dradedex.app.manager.BackgroundTarget = runCatching {
        com.dradedex.app.manager.BackgroundTarget.valueOf(pendingBackgroundTarget.value)
    }.getOrDefault(com.dradedex.app.manager.BackgroundTarget.HOME)
}
