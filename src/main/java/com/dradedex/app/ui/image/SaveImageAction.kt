package com.dradedex.app.ui.image

/**
 * Binds the image URL to the save callback as a no-argument click handler.
 */
internal class SaveImageAction(
    private val onSaveImage: (String) -> Unit,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        onSaveImage(url)
    }
}
