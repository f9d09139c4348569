/*
 * Builds a callback that only clears isEditingTitleState, with no rename call.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState

internal fun createStopEditingTitleAction(
    isEditingTitleState: MutableState<Boolean>,
): () -> Unit = {
    isEditingTitleState.value = false
}
