/*
 * Change handler that stores the text in urlInput exactly as typed; trimming waits for
 * confirmation.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState

/** URL 输入 */
internal class UrlInputChange(
    private val urlInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(url: String) { urlInput.value = url }
}
