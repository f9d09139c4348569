/*
 * Exports one character's conversation through the chat view model, found by the card's id, and
 * reports the outcome in a short toast.
 */
package com.dradedex.app

import android.content.Context
import android.widget.Toast

import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.viewmodel.ChatViewModel

internal class ExportCharacterConversationAction(
    private val chatViewModel: ChatViewModel,
    private val context: Context
) : Function1<CharacterCardEntity, Unit> {
    override fun invoke(character: CharacterCardEntity) {
        // The completion lambda gets a success flag and a message, and the toast shows that
        // message after a success or failure prefix.
        chatViewModel.exportCharacterConversation(context, character.id) { ok, msg ->
            Toast.makeText(context, if (ok) "已导出: $msg" else "导出失败: $msg", Toast.LENGTH_SHORT).show()
        }
    }
}
