/*
 * Draws a star icon whose tint reflects whether the persona is enabled: primary color when
 * enabled, onSurfaceVariant when disabled.
 */
package com.dradedex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun PersonaMenuIcon(
    personaEnabled: Boolean,
) {
    Icon(
        imageVector = Icons.Filled.Star,
        contentDescription = null,
        tint = if (personaEnabled) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}
