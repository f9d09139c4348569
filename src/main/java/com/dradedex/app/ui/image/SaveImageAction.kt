package com.dradedex.app.ui.image

/**
 * Binds the image path to the save callback as a no-argument click handler.
 */
internal class SaveImageAction(
    private val onSaveImage: (String) -> Unit,
    private val path: String,
) : () -> Unit {
    override fun invoke() {
        onSaveImage(path)
    }
}
