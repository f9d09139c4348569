/*
 * Zero-argument click action bound to one model: it copies the model's name, then selects that
 * model.
 */
package com.dradedex.app.ui.chat

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.dradedex.app.data.db.entity.ModelInfo

internal class ModelPickerSheetCopyAndSelect(
    val clipboardManager: ClipboardManager,
    val model: ModelInfo,
    val onSelectModel: (ModelInfo) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        // The copy runs first, so onSelectModel is called only after the clipboard already holds
        // the name.
        this.clipboardManager.setText(AnnotatedString(this.model.name))
        this.onSelectModel(this.model)
    }
}
