package com.dradedex.app.viewmodel

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What a backup file holds, shown before it is imported. */
data class BackupImportPreview(
    val characterCount: Int,
    val conversationCount: Int,
    val messageCount: Int,
)

data class BackupImportResult(val skippedCharacters: Int)

/** Backup export and import of one ChatViewModel. */
internal class ChatBackup(private val vm: ChatViewModel) {
    val pendingImport: StateFlow<BackupImportPreview?> = MutableStateFlow(null)

    fun setPendingBackupOptions(includeApiKeys: Boolean, includeRuntimeCaches: Boolean) { TODO("settings") }
    fun exportBackupToUri(uri: Uri, onSuccess: () -> Unit, onError: (String) -> Unit) { TODO("settings") }
    fun importBackupFromUri(uri: Uri, onSuccess: () -> Unit, onError: (String) -> Unit) { TODO("settings") }
    fun confirmImportBackup(onResult: (BackupImportResult) -> Unit) { TODO("settings") }
    fun cancelImportBackup() { TODO("settings") }
}
