/*
 * Shows the state's draft source label as a themed text label.
 */
package com.dradedex.app.ui.image

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dradedex.app.viewmodel.ImageGenerationUiState

internal class HeroCardDraftLabel(
    private val uiState: ImageGenerationUiState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Uses `onSecondaryContainer` color and `labelMedium` style, padded 12dp horizontally and
        // 8dp vertically around the text.
        Text(
            text = uiState.draftSourceLabel,
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
