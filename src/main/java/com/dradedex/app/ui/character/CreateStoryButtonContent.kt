/*
 * Shows a text button that runs the given create-story callback, labelled by
 * createStoryButtonLabel.
 */
package com.dradedex.app.ui.character

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class CreateStoryButtonContent(
    private val onCreateStory: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = onCreateStory, content = createStoryButtonLabel)
    }
}
