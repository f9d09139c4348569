/*
 * Creates a new Compose Long state, starting at 0L, on each invoke call.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LastBackPressedAtState : () -> MutableState<Long> {
    override fun invoke(): MutableState<Long> = mutableStateOf(0L)
}
