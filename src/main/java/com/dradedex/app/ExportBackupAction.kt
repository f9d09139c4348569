/*
 * Starts a backup export by launching the activity-result launcher with a JSON file name suffixed
 * by the current epoch milliseconds.
 */
package com.dradedex.app

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

private class ExportBackupAction(private val backupExportLauncher: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
    override fun invoke() {
        backupExportLauncher.launch("hana_backup_${System.currentTimeMillis()}.json")
    }
}
