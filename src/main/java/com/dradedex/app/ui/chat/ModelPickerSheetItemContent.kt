/*
 * Composes one provider's section header inside a lazy list. It shows a row with the provider name
 * and model count, an optional shortened base URL, then a hairline divider and a small gap. The
 * caller passes the models grouped under the provider, but only the list's size is read here.
 */
package com.dradedex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dradedex.app.data.db.entity.ModelInfo

// Provider header with its model count, an optional base URL line and a thin divider.
@Composable
internal fun LazyItemScope.ModelPickerSheetItemContent(
    baseUrl: String,
    provider: String,
    items: List<ModelInfo>
) {
    Column(
        Modifier.padding(vertical = 6.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                provider,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            // The weighted spacer takes all leftover width, which pushes the count to the row's
            // right edge.
            Spacer(Modifier.weight(1f))
            Text(
                items.size.toString(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Blank or whitespace-only URLs skip this line. Other URLs are cut to 50 characters, so a
        // 70-character URL shows its first 50, and an ellipsis is added if even that overflows one
        // line.
        if (baseUrl.isNotBlank()) {
            Text(
                baseUrl.take(50),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
    Surface(
        Modifier.fillMaxWidth().height(0.5.dp),
        color = MaterialTheme.colorScheme.outline
    ) {}
    Spacer(Modifier.height(2.dp))
}
