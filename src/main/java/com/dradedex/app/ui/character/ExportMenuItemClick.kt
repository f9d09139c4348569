/*
 * Hides the menu by writing false to menuExpanded before running onExport, so the write happens
 * even if onExport throws.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class ExportMenuItemClick(
    private val onExport: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menuExpanded.value = false
        onExport()
    }
}
