package com.dradedex.app.ui.chat

enum class AttachmentKind { IMAGE, FILE }

/** A file the user attached to a message, copied into app storage at path. */
data class ChatAttachment(
    val id: String,
    val kind: AttachmentKind,
    val path: String,
    val name: String,
    val mimeType: String,
)
