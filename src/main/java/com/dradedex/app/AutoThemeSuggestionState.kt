/*
 * Supplies a new Compose state holding no theme suggestion (null), created afresh on every invoke
 * call.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AutoThemeSuggestionState : () -> MutableState<AutoThemeSuggestion?> {
    override fun invoke(): MutableState<AutoThemeSuggestion?> = mutableStateOf(null)
}
