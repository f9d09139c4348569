/*
 * Creates a new Compose state for the main tab, starting at MainTab.Chat, on each invoke.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CurrentTabState : () -> MutableState<MainTab> {
    override fun invoke(): MutableState<MainTab> = mutableStateOf(MainTab.Chat)
}
