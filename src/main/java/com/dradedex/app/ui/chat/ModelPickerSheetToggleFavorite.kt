/*
 * Click action that reports a model's id, not the model itself, to the favorite-toggle callback.
 */
package com.dradedex.app.ui.chat

import com.dradedex.app.data.db.entity.ModelInfo

internal class ModelPickerSheetToggleFavorite(
    val onToggleFavorite: (String) -> Unit,
    val model: ModelInfo
) : Function0<Unit> {
    override fun invoke() {
        this.onToggleFavorite(this.model.id)
    }
}
