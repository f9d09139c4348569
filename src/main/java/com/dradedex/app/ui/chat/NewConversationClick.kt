/*
 * Starts a new conversation through the callback, then closes the navigation drawer from a
 * coroutine.
 */
package com.dradedex.app.ui.chat

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NewConversationClick(
    private val onNewConversation: () -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        onNewConversation()
        // close() is a suspend call, so it is launched, and invoke returns before the drawer
        // finishes closing.
        scope.launch { drawerState.close() }
    }
}
