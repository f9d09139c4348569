/*
 * Builds a callback that toggles image mode only if imageModeEnabled, as captured at creation, is
 * true.
 */
package com.dradedex.app.ui.chat

internal fun createImageModeToggleIfEnabled(
    imageModeEnabled: Boolean,
    onToggleImageMode: () -> Unit,
): () -> Unit = {
    if (imageModeEnabled) {
        onToggleImageMode()
    }
}
