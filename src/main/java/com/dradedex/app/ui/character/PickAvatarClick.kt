/*
 * Launches the injected picker filtered to images; the chosen Uri, possibly null, arrives in the
 * launcher's result callback.
 */
package com.dradedex.app.ui.character

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** 打开图片选择器选择头像 */
internal class PickAvatarClick(
    private val avatarPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() { avatarPicker.launch(arrayOf("image/*")) }
}
