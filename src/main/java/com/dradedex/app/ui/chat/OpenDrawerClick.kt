/*
 * Opens the navigation drawer by launching the suspending DrawerState.open() in the given scope,
 * so invoke returns immediately.
 */
package com.dradedex.app.ui.chat

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenDrawerClick(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { drawerState.open() }
    }
}
