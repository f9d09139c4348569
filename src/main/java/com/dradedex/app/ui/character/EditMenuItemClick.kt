/*
 * Sets menuExpanded to false, hiding the menu, and only then invokes onEdit.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class EditMenuItemClick(
    private val onEdit: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menuExpanded.value = false
        onEdit()
    }
}
