/*
 * Wraps ChatViewModel.switchModel as a one-argument function, passing the selected saved model
 * entity straight through.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.viewmodel.ChatViewModel

private class SwitchModelAction(private val chatViewModel: ChatViewModel) : (SavedModelEntity) -> Unit {
    override fun invoke(model: SavedModelEntity) {
        chatViewModel.switchModel(model)
    }
}
