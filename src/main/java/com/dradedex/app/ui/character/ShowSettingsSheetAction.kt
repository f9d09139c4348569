/*
 * Builds an action that opens the settings sheet by setting the shared flag to true.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal fun ShowSettingsSheetAction(showSettingsSheet: MutableState<Boolean>): () -> Unit {
    return { showSettingsSheet.value = true }
}
