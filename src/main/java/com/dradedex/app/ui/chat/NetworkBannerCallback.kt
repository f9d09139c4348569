/*
 * Turns connectivity callbacks into a banner state. Each callback launches a coroutine in the
 * given scope that writes state. wasDisconnected records a prior loss, so the next usable network
 * shows Reconnected instead of Connected.
 */
package com.dradedex.app.ui.chat

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NetworkBannerCallback(
    private val scope: CoroutineScope,
    private val wasDisconnected: MutableState<Boolean>,
    private val state: MutableState<NetworkBannerState>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // The writes run inside scope rather than on the callback's own thread, so the order they
        // apply in depends on that scope's dispatcher.
        scope.launch {
            if (wasDisconnected.value) {
                  state.value = NetworkBannerState.Reconnected
            } else {
                  state.value = NetworkBannerState.Connected
            }
            // This is cleared after the state is chosen, so a later onAvailable with no loss in
            // between reports Connected.
            wasDisconnected.value = false
        }
    }

    override fun onLost(network: Network) {
        scope.launch {
            wasDisconnected.value = true
            state.value = NetworkBannerState.Disconnected
        }
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        scope.launch {
            val hasInternet =
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated =
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // A network that lacks either capability counts as lost. For example, internet present
            // but not validated still gives Disconnected.
            if (!hasInternet || !isValidated) {
                wasDisconnected.value = true
                state.value = NetworkBannerState.Disconnected
            } else if (wasDisconnected.value) {
                state.value = NetworkBannerState.Reconnected
                wasDisconnected.value = false
            }
        }
    }
}
