/*
 * Builds a callback that toggles image mode only if imageModeEnabled, as captured at creation, is
 * false.
 */
package com.dradedex.app.ui.chat

internal fun createImageModeToggleIfDisabled(
    imageModeEnabled: Boolean,
    onToggleImageMode: () -> Unit,
): () -> Unit = {
    if (!imageModeEnabled) {
        onToggleImageMode()
    }
}
