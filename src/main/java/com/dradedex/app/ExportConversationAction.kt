/*
 * A callback that exports one conversation by id through the chat view model, with the flag
 * choosing Markdown or not, then shows the result in a toast.
 */
package com.dradedex.app

import android.content.Context
import android.widget.Toast

import com.dradedex.app.viewmodel.ChatViewModel

internal class ExportConversationAction(
    private val chatViewModel: ChatViewModel,
    private val context: Context
) : Function2<String, Boolean, Unit> {
    override fun invoke(conversationId: String, asMarkdown: Boolean) {
        // Named arguments tie each value to its parameter. On success the toast puts the returned
        // message after a Downloads prefix, and otherwise after a failure prefix.
        chatViewModel.exportConversation(
            context = context,
            conversationId = conversationId,
            asMarkdown = asMarkdown
        ) { success, message ->
            Toast.makeText(context, if (success) "已导出到 Downloads: $message" else "导出失败: $message", Toast.LENGTH_SHORT).show()
        }
    }
}
