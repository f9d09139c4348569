/*
 * Menu click action that collapses the menu by setting menuExpanded to false, then calls onDelete.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class DeleteMenuItemClick(
    private val onDelete: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Written before onDelete, so the menu stays closed even if onDelete throws.
        menuExpanded.value = false
        onDelete()
    }
}
