/*
 * Creates a new Compose String state, starting as "global", on each invoke call.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PendingBackgroundTargetState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("global")
}
