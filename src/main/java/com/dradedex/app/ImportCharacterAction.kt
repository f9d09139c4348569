/*
 * Runs the character import launcher with three accepted MIME types, JSON, plain text and PNG, so
 * a card can be picked from a text or an image file.
 */
package com.dradedex.app

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class ImportCharacterAction(
    private val characterImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) : Function0<Unit> {
    override fun invoke() {
        characterImportLauncher.launch(
            arrayOf("application/json", "text/plain", "image/png")
        )
    }
}
