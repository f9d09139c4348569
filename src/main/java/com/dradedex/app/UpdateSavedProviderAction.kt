/*
 * Wraps ChatViewModel.updateSavedProvider as a function taking one saved model entity, forwarding
 * it without changes.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.viewmodel.ChatViewModel

private class UpdateSavedProviderAction(private val viewModel: ChatViewModel) : (SavedModelEntity) -> Unit {
    override fun invoke(model: SavedModelEntity) {
        viewModel.updateSavedProvider(model)
    }
}
