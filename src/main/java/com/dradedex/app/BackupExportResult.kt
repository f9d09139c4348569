/*
 * Shows a short toast with the export outcome: the message alone on success, or the message after
 * a failure prefix.
 */
package com.dradedex.app

import android.content.Context

internal class BackupExportResult(private val context: Context) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        android.widget.Toast.makeText(context, if (success) message else "导出失败: $message", android.widget.Toast.LENGTH_SHORT).show()
    }
}
