/*
 * Save callback that does nothing for a blank name or while a save is running. Otherwise it sets
 * isSaving and passes onSave the entity that buildCharacter returns from initialCharacter and the
 * current fields.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState
import com.dradedex.app.data.db.entity.CharacterCardEntity

/** 保存：名称非空且未在保存中时，标记保存中并用构建出的 CharacterCardEntity 回调 onSave */
internal class SaveCharacterClick(
    private val onSave: (CharacterCardEntity) -> Unit,
    private val name: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val initialCharacter: CharacterCardEntity?,
    private val avatarUrl: MutableState<String>,
    private val description: MutableState<String>,
    private val greeting: MutableState<String>,
    private val userPersona: MutableState<String>,
    private val tags: MutableState<String>,
    private val charModelId: MutableState<String>,
    private val charTemperature: MutableState<Float>,
) : () -> Unit {
    /**
     * isSaving is set before onSave and is never cleared here, so repeated taps are ignored until
     * other code resets it. A name of only spaces counts as blank.
     */
    override fun invoke() { if (name.value.isBlank() || isSaving.value) return; isSaving.value = true; onSave(buildCharacter(initialCharacter, name, avatarUrl, description, greeting, userPersona, tags, charModelId, charTemperature)) }
}
