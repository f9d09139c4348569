/*
 * Delete callback that passes buildCharacter the current form fields and initialCharacter, and
 * hands the resulting entity to onDelete. It then clears the confirmation flag and calls onBack.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState
import com.dradedex.app.data.db.entity.CharacterCardEntity

/** 确认删除：先 onDelete 再关弹窗再返回列表 */
internal class DeleteConfirmClick(
    private val onDelete: (CharacterCardEntity) -> Unit,
    private val onBack: () -> Unit,
    private val initialCharacter: CharacterCardEntity?,
    private val name: MutableState<String>,
    private val avatarUrl: MutableState<String>,
    private val description: MutableState<String>,
    private val greeting: MutableState<String>,
    private val userPersona: MutableState<String>,
    private val tags: MutableState<String>,
    private val charModelId: MutableState<String>,
    private val charTemperature: MutableState<Float>,
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The entity is built from the live field values at click time, so edits that were never saved
     * are included in what onDelete receives.
     */
    override fun invoke() { onDelete(buildCharacter(initialCharacter, name, avatarUrl, description, greeting, userPersona, tags, charModelId, charTemperature)); showDeleteConfirm.value = false; onBack() }
}
