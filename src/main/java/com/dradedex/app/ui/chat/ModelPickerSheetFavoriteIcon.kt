/*
 * Draws a small 16 dp star that shows a model's favorite state by color alone, with a null content
 * description.
 */
package com.dradedex.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dradedex.app.data.db.entity.ModelInfo

@Composable
internal fun ModelPickerSheetFavoriteIcon(
    model: ModelInfo
) {
    // Favorites use the primary color, while other models get onSurfaceVariant at 25% alpha, so
    // the star stays visible but muted.
    val tint = if (model.isFavorite) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
    }
    Icon(
        Icons.Filled.Star,
        null,
        Modifier.size(16.dp),
        tint
    )
}
