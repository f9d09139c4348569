/*
 * Singleton function object mapping each model to its id string.
 */
package com.dradedex.app.ui.chat

import com.dradedex.app.data.db.entity.ModelInfo

internal object ModelPickerSheetIdSelector : (ModelInfo) -> String {
    override fun invoke(model: ModelInfo): String = model.id
}
