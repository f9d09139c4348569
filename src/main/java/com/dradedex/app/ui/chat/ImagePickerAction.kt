package com.dradedex.app.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Dispatches the image-picker attach action from ChatInputBar.
 *
 * Shows a toast when images are not supported; otherwise hides the
 * attach sheet and opens the image picker.
 */
internal class ImagePickerAction(
    private val imageCapabilityEnabled: Boolean,
    private val context: Context,
    private val imageNotSupportedMessage: String,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val showAttachSheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When disabled, only the toast shows; the sheet stays open and no picker opens.
        if (!imageCapabilityEnabled) {
            Toast.makeText(context, imageNotSupportedMessage, Toast.LENGTH_SHORT).show()
        } else {
            showAttachSheetState.value = false
            imagePicker.launch("image/*")
        }
    }
}
