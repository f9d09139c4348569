package com.dradedex.app.ui.character

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A character's avatar picture from a URL or a file path. */
@Composable
fun CharacterAvatar(url: String, modifier: Modifier = Modifier) {
    TODO("characters")
}
