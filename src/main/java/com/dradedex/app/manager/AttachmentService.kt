package com.dradedex.app.manager

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.dradedex.app.ui.chat.AttachmentKind
import com.dradedex.app.ui.chat.ChatAttachment

/** Copies what the user attaches to a message into app storage. */
class AttachmentService(private val context: Context) {
    suspend fun persistPickedUri(uri: Uri, id: String, kind: AttachmentKind): ChatAttachment = TODO("characters")

    suspend fun persistCameraBitmap(bitmap: Bitmap): ChatAttachment = TODO("characters")
}
