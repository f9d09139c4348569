package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Content of a character item's overflow menu. Every entry closes the menu before
 * running its action; the click handlers are remembered per action.
 */
internal class CharacterListItemMenuContent(
    private val onExport: () -> Unit,
    private val onExportJson: () -> Unit,
    private val onExportPng: () -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) {

    /**
     * Emits five items in fixed order: export, export JSON, export PNG, edit, delete. Each handler
     * lives in its own replaceable group with a fixed key, so reordering items or changing keys
     * drops the remembered handlers.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        with(scope) {
            DropdownMenuItem(
                CharacterListLabels.cardShareText,
                remember(onExport) {
                    // The handler is rebuilt only when onExport changes. menuExpanded is not
                    // compared, so the handler keeps the state it was built with.
                    ExportMenuItemClick(onExport, menuExpanded)
                },
                leadingIcon = CharacterListLabels.cardShareIcon,
            )
            // Same remember pattern, keyed on onExportJson.
            DropdownMenuItem(
                CharacterListLabels.cardExportJsonText,
                remember(onExportJson) { ExportJsonMenuItemClick(onExportJson, menuExpanded) },
                leadingIcon = CharacterListLabels.cardExportJsonIcon,
            )
            // Same remember pattern, keyed on onExportPng.
            DropdownMenuItem(
                CharacterListLabels.cardExportPngText,
                remember(onExportPng) { ExportPngMenuItemClick(onExportPng, menuExpanded) },
                leadingIcon = CharacterListLabels.cardExportPngIcon,
            )
            // Edit and delete have no leading icon.
            DropdownMenuItem(
                CharacterListLabels.cardEditText,
                remember(onEdit) { EditMenuItemClick(onEdit, menuExpanded) },
            )
            // Delete is always the last entry; its handler is remembered against onDelete only.
            DropdownMenuItem(
                CharacterListLabels.cardDeleteText,
                remember(onDelete) { DeleteMenuItemClick(onDelete, menuExpanded) },
            )
        }
    }
}
