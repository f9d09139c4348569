/*
 * Selection handler that passes the tapped conversation id to the callback, then closes the drawer
 * in a launched coroutine.
 */
package com.dradedex.app.ui.chat

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectConversationClick(
    private val onSelectConversation: (String) -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : (String) -> Unit {
    override fun invoke(conversationId: String) {
        onSelectConversation(conversationId)
        // Closing runs asynchronously, after the selection has already been reported.
        scope.launch { drawerState.close() }
    }
}
