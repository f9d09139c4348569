/*
 * Prepares a background picker: each call resets the pending target to Global and fills the choice
 * list with two labeled options.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

import com.dradedex.app.manager.BackgroundTarget

private class BackgroundSelectionAction(
    private val pendingBackgroundTarget: MutableState<BackgroundTarget>,
    private val backgroundChoices: MutableState<List<BackgroundChoice>>
) : () -> Unit {
    override fun invoke() {
        pendingBackgroundTarget.value = BackgroundTarget.Global
        // The list is replaced on every call, with Global first and MainChat second.
        backgroundChoices.value = listOf(
            BackgroundChoice("全局", BackgroundTarget.Global),
            BackgroundChoice("主对话", BackgroundTarget.MainChat)
        )
    }
}
