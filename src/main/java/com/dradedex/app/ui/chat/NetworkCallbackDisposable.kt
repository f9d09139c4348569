/*
 * Unregisters the network banner callback from its connectivity manager when the owning Compose
 * effect is disposed, ending state updates.
 */
package com.dradedex.app.ui.chat

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val connectivityManager: ConnectivityManager,
    private val callback: NetworkBannerCallback,
) : DisposableEffectResult 
{
    override fun dispose() {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}
