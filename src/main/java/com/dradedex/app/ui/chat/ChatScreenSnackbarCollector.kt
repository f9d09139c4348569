/*
 * Collector that shows each emitted string as a snackbar. Because showSnackbar suspends until the
 * snackbar is dismissed, collection waits for each one.
 */
package com.dradedex.app.ui.chat

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenSnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
