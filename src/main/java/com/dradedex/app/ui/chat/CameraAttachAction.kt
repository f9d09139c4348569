package com.dradedex.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Dispatches the camera attach action from ChatInputBar.
 *
 * Shows a toast when images are not supported; otherwise hides the
 * attach sheet and launches the camera capture flow.
 */
internal class CameraAttachAction(
    private val imageCapabilityEnabled: Boolean,
    private val context: Context,
    private val imageNotSupportedMessage: String,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    private val showAttachSheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When disabled, only the toast shows; the sheet stays open and the camera is not
        // launched.
        if (!imageCapabilityEnabled) {
            Toast.makeText(context, imageNotSupportedMessage, Toast.LENGTH_SHORT).show()
        } else {
            showAttachSheetState.value = false
            // The launcher's input type is Void?, so null is the only argument it can take. The
            // sheet is hidden before the camera opens.
            cameraLauncher.launch(null)
        }
    }
}
