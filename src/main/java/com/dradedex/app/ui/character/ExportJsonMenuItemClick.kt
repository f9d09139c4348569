/*
 * Click action that first closes the menu through menuExpanded, then calls onExportJson once per
 * click.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

internal class ExportJsonMenuItemClick(
    private val onExportJson: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menuExpanded.value = false
        onExportJson()
    }
}
