/*
 * Commits the typed URL to the avatar state and hides the dialog, as a no-argument callback.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

/** 确认 URL：写入 avatarUrl 后关闭对话框 */
internal class AvatarUrlConfirm(
    private val urlInput: MutableState<String>,
    private val avatarUrl: MutableState<String>,
    private val showAvatarDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Trimming means an input of "  x " is stored as "x".
     */
    override fun invoke() { avatarUrl.value = urlInput.value.trim(); showAvatarDialog.value = false }
}
