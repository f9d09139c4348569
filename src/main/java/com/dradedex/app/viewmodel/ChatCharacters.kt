package com.dradedex.app.viewmodel

import android.graphics.Bitmap
import android.net.Uri
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.ui.chat.ChatAttachment

/** Character cards of one ChatViewModel: save, delete, duplicate, stories, export and import. */
internal class ChatCharacters(private val vm: ChatViewModel) {
    fun updateCharacter(character: CharacterCardEntity) { TODO("characters") }
    fun deleteCharacter(id: String) { TODO("characters") }
    fun duplicateCharacter(id: String) { TODO("characters") }
    fun createStory(name: String, description: String, scenario: String, firstMessage: String, systemPrompt: String) { TODO("characters") }
    fun createCharacterConversation(character: CharacterCardEntity) { TODO("characters") }
    fun exportCharacterToJsonUri(characterId: String, uri: Uri, onResult: (Boolean) -> Unit) { TODO("characters") }
    fun exportCharacterToPngUri(characterId: String, uri: Uri, onResult: (Boolean) -> Unit) { TODO("characters") }
    fun importCharacterFromUri(uri: Uri, onResult: (CharacterCardEntity?) -> Unit) { TODO("characters") }
    fun persistImageAttachment(uri: Uri, onDone: (ChatAttachment) -> Unit) { TODO("characters") }
    fun persistFileAttachment(uri: Uri, onDone: (ChatAttachment) -> Unit) { TODO("characters") }
    fun persistCameraAttachment(bitmap: Bitmap, onDone: (ChatAttachment) -> Unit) { TODO("characters") }
}
