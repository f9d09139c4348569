/*
 * Callable action that hides the settings sheet and sets the shared editor-screen state to
 * CharacterPersona. Both are MutableState writes, so readers of either state recompose.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class CloseSettingsAndShowCharacterPersona(
    private val showSettingsSheet: MutableState<Boolean>,
    private val activeEditorScreen: MutableState<CharacterEditorScreen>,
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
        activeEditorScreen.value = CharacterEditorScreen.CharacterPersona
    }
}
