/*
 * Persists a picked URI through the attachment service as a FILE attachment with a time-based id,
 * and passes it to onReady.
 */
package com.dradedex.app.viewmodel

import android.net.Uri
import com.dradedex.app.ui.chat.AttachmentKind
import com.dradedex.app.ui.chat.ChatAttachment

internal suspend fun ChatViewModel.persistFileAttachment(
    onReady: (ChatAttachment) -> Unit,
    uri: Uri
) {
    val attachmentId = "file_${System.currentTimeMillis()}"
    onReady(attachmentService.persistPickedUri(uri, attachmentId, AttachmentKind.FILE))
}
