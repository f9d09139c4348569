/*
 * Fills a dropdown menu column with a persona toggle item and, only while image mode is off, a
 * clear-background item. Each item's click handler gets both its callback and the shared top-bar
 * menu expanded state.
 */
package com.dradedex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.ChatDropdownMenuContent(
    onTogglePersona: () -> Unit,
    imageModeEnabled: Boolean,
    onClearBackground: () -> Unit,
    topBarMenuExpanded: MutableState<Boolean>,
    personaEnabled: Boolean,
) {
    DropdownMenuItem(
        text = { PersonaMenuItemText() },
        onClick = remember(onTogglePersona) {
            // Remembered per onTogglePersona instance, so recomposition reuses one handler.
            // topBarMenuExpanded is not a key, so the first state object passed is the one kept.
            TogglePersonaMenuClick(onTogglePersona, topBarMenuExpanded)
        },
        leadingIcon = { PersonaMenuIcon(personaEnabled) },
    )
    // Clearing the background is only offered outside image mode.
    if (!imageModeEnabled) {
        DropdownMenuItem(
            text = { ClearBackgroundMenuItemText() },
            onClick = remember(onClearBackground) {
                ClearBackgroundMenuClick(
                    onClearBackground,
                    topBarMenuExpanded
                )
            },
            leadingIcon = { ClearBackgroundMenuItemIcon() },
        )
    }
}
