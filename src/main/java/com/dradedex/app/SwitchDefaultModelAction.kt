/*
 * Wraps ChatViewModel.switchDefaultModel as a function taking one ModelInfo, forwarding it
 * unchanged.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.viewmodel.ChatViewModel

private class SwitchDefaultModelAction(private val viewModel: ChatViewModel) : (ModelInfo) -> Unit {
    override fun invoke(model: ModelInfo) {
        viewModel.switchDefaultModel(model)
    }
}
