/*
 * Creates a new Compose Boolean state, starting as false, on each invoke call.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CreatingCharacterState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
