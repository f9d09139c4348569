/*
 * Callback that hides the avatar dialog and leaves urlInput and avatarUrl untouched.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

/** 关闭头像选择对话框 */
internal class CloseAvatarDialog(
    private val showAvatarDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showAvatarDialog.value = false }
}
