/*
 * Stores a camera bitmap through the attachment service and passes the resulting attachment to
 * onReady.
 */
package com.dradedex.app.viewmodel

import android.graphics.Bitmap
import com.dradedex.app.ui.chat.ChatAttachment

internal suspend fun ChatViewModel.persistCameraAttachment(
    onReady: (ChatAttachment) -> Unit,
    bitmap: Bitmap
) {
    onReady(attachmentService.persistCameraBitmap(bitmap))
}
