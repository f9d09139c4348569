/*
 * Takes the backup destination URI and, unless it is null, exports all data there, with the
 * outcome reported as a toast.
 */
package com.dradedex.app

import android.content.Context
import com.dradedex.app.viewmodel.ChatViewModel

private class BackupExportCallback(
    private val chatViewModel: ChatViewModel,
    private val context: Context
) : (android.net.Uri?) -> Unit {
    override fun invoke(uri: android.net.Uri?) {
        uri?.let {
            chatViewModel.exportAllDataToUri(context, it, BackupExportResult(context))
        }
    }
}
