/*
 * Callable action that hides the settings sheet, then passes the stored conversation id to the
 * delete-last-round callback.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class CloseSettingsAndDeleteLastRound(
    private val onDeleteLastRound: Function1<String, Unit>,
    private val conversationId: String,
    private val showSettingsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
        onDeleteLastRound(conversationId)
    }
}
