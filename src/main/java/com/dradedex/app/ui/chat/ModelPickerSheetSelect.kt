/*
 * Click action bound to one model that passes it to the selection callback when invoked.
 */
package com.dradedex.app.ui.chat

import com.dradedex.app.data.db.entity.ModelInfo

internal class ModelPickerSheetSelect(
    val onSelectModel: (ModelInfo) -> Unit,
    val model: ModelInfo
) : Function0<Unit> {
    override fun invoke() {
        this.onSelectModel(this.model)
    }
}
