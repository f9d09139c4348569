/*
 * Persists a picked URI as an IMAGE attachment and hands the result to onReady.
 */
package com.dradedex.app.viewmodel

import android.net.Uri
import com.dradedex.app.ui.chat.AttachmentKind
import com.dradedex.app.ui.chat.ChatAttachment

internal suspend fun ChatViewModel.persistImageAttachment(
    onReady: (ChatAttachment) -> Unit,
    uri: Uri
) {
    // A pick at 1700 ms since the epoch gets the id image_1700.
    val attachmentId = "image_${System.currentTimeMillis()}"
    onReady(attachmentService.persistPickedUri(uri, attachmentId, AttachmentKind.IMAGE))
}
