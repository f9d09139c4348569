/*
 * Callback that appends a non-null file attachment to the shared pending attachment list, or shows
 * a short failure toast when it receives null.
 */
package com.dradedex.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class ChatInputBarFileAttachment(
    private val context: Context,
    private val pendingAttachmentsState: MutableState<List<ChatAttachment>>,
) : (ChatAttachment?) -> Unit {
    override fun invoke(attachment: ChatAttachment?) {
        if (attachment != null) {
            // The list is replaced rather than mutated, so Compose sees the change; repeats are
            // not filtered.
            pendingAttachmentsState.value = pendingAttachmentsState.value + attachment
        } else {
            Toast.makeText(context, "文件添加失败", Toast.LENGTH_SHORT).show()
        }
    }
}
