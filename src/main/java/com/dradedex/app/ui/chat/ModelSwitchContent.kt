/*
 * Draws one row for the model switch entry: a leading glyph, then a column that stacks a fixed
 * title above the model value captured at construction. Because that value is a constructor field,
 * showing a different model needs a new instance.
 */
package com.dradedex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row content of the model switch entry: an icon, a title and the
 * currently displayed model, or a placeholder when it is blank.
 */
internal class ModelSwitchContent(
    private val effectiveDisplayedModel: String,
) {
    /**
     * Being an operator, the instance is called like a function, and only from inside a composable
     * scope.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "\uD83E\uDD16",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The 12 dp gap separates the glyph from the text column.
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = "\u5207\u6362\u6a21\u578b",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // ifBlank swaps in the fixed fallback for empty or whitespace-only values, so "  "
                // shows the fallback while "m1" shows as is.
                Text(
                    text = effectiveDisplayedModel.ifBlank { "\u672a\u9009\u62e9" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
