/*
 * Maps the stored theme setting to AppCompat's night mode and to one of two Material 3 colour
 * schemes. Bubble colours and cards are derived from whichever scheme is active. ThemeMode.value
 * is the string kept in settings, and fromValue reads it back. applyThemeMode drives AppCompat
 * while HanaTheme picks the Compose scheme, so both must receive the same mode for them to agree.
 */
package com.dradedex.app.ui.theme

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The app's theme setting; value is what settings store. */
enum class ThemeMode(val value: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        /**
         * Matching is exact and case-sensitive; null or an unknown value such as "Dark" falls back
         * to SYSTEM.
         */
        fun fromValue(value: String?): ThemeMode = entries.firstOrNull { it.value == value } ?: SYSTEM
    }
}

/** Hands the mode to AppCompat, so dialogs and system bars follow it as well. */
fun applyThemeMode(mode: ThemeMode) {
    AppCompatDelegate.setDefaultNightMode(
        when (mode) {
            // SYSTEM defers to the device setting instead of fixing either mode.
            ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
        }
    )
}

/**
 * Only these roles are set; every other role keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFFE91E63),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9E2),
    onPrimaryContainer = Color(0xFF3E001D),
    secondaryContainer = Color(0xFFE8DEF8),
    tertiaryContainer = Color(0xFFD7F3EC),
)

/**
 * As with the light scheme, unlisted roles keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFFB1C8),
    onPrimary = Color(0xFF5E1133),
    primaryContainer = Color(0xFF7B2949),
    onPrimaryContainer = Color(0xFFFFD9E2),
    secondaryContainer = Color(0xFF4A4458),
    tertiaryContainer = Color(0xFF1F4A42),
)

@Composable
fun HanaTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        // isSystemInDarkTheme reads the current configuration, so the scheme follows the device
        // whenever it switches.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}

/** Bubble colours of a chat: the user's side and the character's side. */
data class HanaBubbleColors(
    val userContainer: Color,
    val userContent: Color,
    val assistantContainer: Color,
    val assistantContent: Color,
) {
    companion object {
        /**
         * This reads the active MaterialTheme scheme, so it gives the app's colours only when
         * called inside HanaTheme. User bubbles take primary and onPrimary, while character
         * bubbles take surfaceVariant and onSurfaceVariant.
         */
        @Composable
        @ReadOnlyComposable
        fun current(): HanaBubbleColors = HanaBubbleColors(
            userContainer = MaterialTheme.colorScheme.primary,
            userContent = MaterialTheme.colorScheme.onPrimary,
            assistantContainer = MaterialTheme.colorScheme.surfaceVariant,
            assistantContent = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

object HanaColors {
    val TextHint = Color(0xFF9E9E9E)
}

object HanaIcons {
    val Close = Icons.Filled.Close
}

@Composable
fun HanaCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The container is surfaceVariant at half opacity, so whatever lies behind the card shows
    // through.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
    ) { content() }
}
