/*
 * Passes a chosen Uri to the chat view model's character import and reports the result through a
 * toast. A null Uri does nothing.
 */
package com.dradedex.app

import android.content.Context
import android.net.Uri
import com.dradedex.app.viewmodel.ChatViewModel

internal class CharacterImportLauncher(
    private val chatViewModel: ChatViewModel,
    private val context: Context,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            chatViewModel.importCharacterCard(context, uri, CharacterImportToast(context))
        }
    }
}
