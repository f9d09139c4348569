/*
 * A callback for a character card that asks the chat view model to start a conversation with it,
 * then marks that character as selected.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.viewmodel.ChatViewModel

internal class CreateCharacterConversationAction(
    private val chatViewModel: ChatViewModel,
    private val selectedCharacterIdForChat: MutableState<String?>
) : Function1<CharacterCardEntity, Unit> {
    override fun invoke(character: CharacterCardEntity) {
        chatViewModel.createCharacterConversation(character)
        // Only the id is kept in the shared selection state, not the whole card.
        selectedCharacterIdForChat.value = character.id
    }
}
