/*
 * Clears menuExpanded to dismiss the menu, then delegates to onExportPng; each click repeats both
 * steps in that order.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class ExportPngMenuItemClick(
    private val onExportPng: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menuExpanded.value = false
        onExportPng()
    }
}
