/*
 * Takes the image URI from a background picker and, unless it is null, saves it as a custom
 * background for the target named in the shared pending state.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState
import com.dradedex.app.viewmodel.ChatViewModel

private class BackgroundPickerResult(
    private val chatViewModel: ChatViewModel,
    private val pendingBackgroundTarget: MutableState<String>
) : (android.net.Uri?) -> Unit {
    override fun invoke(uri: android.net.Uri?) {
        uri?.let { chatViewModel.saveCustomBackground(it, pendingBackgroundTarget.value.toBackgroundTarget()) }
    }
}
