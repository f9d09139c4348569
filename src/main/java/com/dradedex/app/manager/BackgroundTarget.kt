package com.dradedex.app.manager

import android.net.Uri

/** Where a chat background applies: everywhere, the main chat, or one character's chat. */
sealed class BackgroundTarget {
    data object Global : BackgroundTarget()
    data object MainChat : BackgroundTarget()
    data class Character(val characterId: String) : BackgroundTarget()

    /** The saveable form: "global", "main" or "character:<id>". */
    val name: String
        get() = when (this) {
            Global -> "global"
            MainChat -> "main"
            is Character -> "character:$characterId"
        }

    companion object {
        val HOME: BackgroundTarget get() = Global

        /** The inverse of [name]; throws on a string that names no target. */
        fun valueOf(name: String): BackgroundTarget = when {
            name == "global" -> Global
            name == "main" -> MainChat
            name.startsWith("character:") -> Character(name.removePrefix("character:"))
            else -> throw IllegalArgumentException("No background target named $name")
        }
    }
}

/** A background saved in the library. */
data class SavedBackgroundInfo(
    val name: String,
    val filePath: String,
    val previewUri: Uri,
)
