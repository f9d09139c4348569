/*
 * Creates a new Compose state for a nullable id, starting as null, on each invoke.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedCharacterIdForChatState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
