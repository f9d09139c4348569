package com.dradedex.app.ui.character

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import java.io.File

/** A character's avatar picture from a URL or a file path. */
@Composable
fun CharacterAvatar(url: String, modifier: Modifier = Modifier) {
    // A bare path is a file in app storage; anything else (http, content) Coil loads as a URL.
    AsyncImage(
        model = if (url.startsWith("/")) File(url) else url,
        contentDescription = null,
        modifier = modifier.clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}
