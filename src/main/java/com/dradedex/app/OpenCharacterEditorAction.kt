/*
 * Puts the UI into editing an existing character by setting two shared Compose states together.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

import com.dradedex.app.data.db.entity.CharacterCardEntity

internal class OpenCharacterEditorAction(
    private val editingCharacterId: MutableState<String?>,
    private val creatingCharacter: MutableState<Boolean>
) : Function1<CharacterCardEntity, Unit> {
    override fun invoke(character: CharacterCardEntity) {
        editingCharacterId.value = character.id
        // This is cleared so create-new mode does not stay on while the chosen card is being
        // edited.
        creatingCharacter.value = false
    }
}
