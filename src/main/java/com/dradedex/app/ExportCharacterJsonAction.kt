/*
 * Starts a JSON export of a character card. The card's id goes into shared state before the result
 * launcher runs with a suggested file name, so the id is already set when a result comes back.
 */
package com.dradedex.app

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.dradedex.app.data.db.entity.CharacterCardEntity

import kotlin.text.Regex

internal class ExportCharacterJsonAction(
    private val characterExportJsonLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingCharacterExportId: MutableState<String?>
) : Function1<CharacterCardEntity, Unit> {
    override fun invoke(character: CharacterCardEntity) {
        pendingCharacterExportId.value = character.id
        // Replace characters that are not allowed in file names
        val safeName = character.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // An empty or all-whitespace name falls back to "character.json", but "???" becomes "___",
        // which is not blank and is kept.
        characterExportJsonLauncher.launch("${safeName.ifBlank { "character" }}.json")
    }
}
