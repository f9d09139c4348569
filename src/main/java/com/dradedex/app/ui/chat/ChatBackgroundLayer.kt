package com.dradedex.app.ui.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import coil.compose.AsyncImage
import java.io.File

/** Draws the background image at path under a chat, faded by the intensity setting. */
@Composable
fun ChatBackgroundLayer(path: String?, intensity: String, modifier: Modifier = Modifier) {
    if (path == null) return
    AsyncImage(
        model = File(path),
        contentDescription = null,
        // The tag lets a test see that a chat draws its background.
        modifier = modifier.fillMaxSize().testTag("chat_background"),
        contentScale = ContentScale.Crop,
        alpha = when (intensity) {
            "strong" -> 0.85f
            "medium" -> 0.6f
            else -> 0.35f
        },
    )
}
