/*
 * Hands an image Uri and a completion callback to ChatViewModel.persistImageAttachment; the
 * resulting attachment arrives through onDone, not as a return value.
 */
package com.dradedex.app

import android.net.Uri

import com.dradedex.app.ui.chat.ChatAttachment
import com.dradedex.app.viewmodel.ChatViewModel

private class PersistImageAttachmentAction(private val viewModel: ChatViewModel) : (Uri, (ChatAttachment) -> Unit) -> Unit {
    override fun invoke(uri: Uri, onDone: (ChatAttachment) -> Unit) {
        viewModel.persistImageAttachment(uri, onDone)
    }
}
