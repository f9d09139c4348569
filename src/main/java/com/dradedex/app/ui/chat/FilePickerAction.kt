package com.dradedex.app.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Dispatches the file attach action from ChatInputBar.
 *
 * Shows a toast when file attachments are not supported;
 * otherwise hides the attach sheet and opens the file picker.
 */
internal class FilePickerAction(
    private val fileCapabilityEnabled: Boolean,
    private val context: Context,
    private val fileNotSupportedMessage: String,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showAttachSheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When disabled, only the toast shows; the sheet stays open and the picker is not
        // launched.
        if (!fileCapabilityEnabled) {
            Toast.makeText(context, fileNotSupportedMessage, Toast.LENGTH_SHORT).show()
        } else {
            showAttachSheetState.value = false
            filePicker.launch(arrayOf("*/*"))
        }
    }
}
