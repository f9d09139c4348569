/*
 * A callback that hands the chosen character card to the chat view model for deletion; it adds no
 * confirmation step of its own.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.viewmodel.ChatViewModel

internal class DeleteCharacterAction(
    private val chatViewModel: ChatViewModel
) : Function1<CharacterCardEntity, Unit> {
    override fun invoke(character: CharacterCardEntity) {
        chatViewModel.deleteCharacter(character)
    }
}
