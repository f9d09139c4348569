/*
 * Forwards a saved model together with a provider string to ChatViewModel.switchProviderAndModel,
 * keeping the argument order model then provider.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.viewmodel.ChatViewModel

private class SwitchProviderAndModelAction(private val viewModel: ChatViewModel) : (SavedModelEntity, String) -> Unit {
    override fun invoke(model: SavedModelEntity, provider: String) {
        viewModel.switchProviderAndModel(model, provider)
    }
}
