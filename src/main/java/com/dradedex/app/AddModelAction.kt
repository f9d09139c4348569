/*
 * Wraps ChatViewModel.addModel as a three-string function, passing name, key and URL in order.
 */
package com.dradedex.app

import com.dradedex.app.viewmodel.ChatViewModel

private class AddModelAction(private val chatViewModel: ChatViewModel) : (String, String, String) -> Unit {
    override fun invoke(name: String, apiKey: String, baseUrl: String) {
        chatViewModel.addModel(name, apiKey, baseUrl)
    }
}
