/*
 * Resets chat-screen UI state, then asks ChatViewModel to clear all conversations.
 */
package com.dradedex.app

import androidx.compose.runtime.MutableState

import com.dradedex.app.viewmodel.ChatViewModel

private class ClearAllConversationsAction(
    private val chatViewModel: ChatViewModel,
    private val selectedCharacterIdForChat: MutableState<String?>,
    private val currentTab: MutableState<MainTab>,
    private val imageModeEnabled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // UI state is reset before the view model call: no selected character, the Chat tab, and
        // image mode off.
        selectedCharacterIdForChat.value = null
        currentTab.value = MainTab.Chat
        imageModeEnabled.value = false
        chatViewModel.clearAllConversations()
    }
}
