/*
 * Handles a Uri callback for exporting a character card as PNG. It reads the character id held in
 * the shared pending state, clears that state, and then asks the chat view model to export that
 * character to the Uri, with a toast reporting the result.
 */
package com.dradedex.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dradedex.app.viewmodel.ChatViewModel

internal class CharacterExportPngLauncher(
    private val chatViewModel: ChatViewModel,
    private val context: Context,
    private val pendingCharacterPngExportId: MutableState<String?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        val characterId = pendingCharacterPngExportId.value
        // Clearing happens before the null check, so a null Uri still drops the pending id instead
        // of leaving it for a later callback.
        pendingCharacterPngExportId.value = null
        if (uri != null && characterId != null) {
            chatViewModel.exportCharacterCardPng(context, characterId, uri, CharacterExportPngToast(context))
        }
    }
}
