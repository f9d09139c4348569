/*
 * Callback that only clears the delete-confirmation flag and leaves all form state untouched.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

/** 取消删除 */
internal class CancelDeleteClick(
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showDeleteConfirm.value = false }
}
