/*
 * Publishes online state as a StateFlow, seeded from whether an active network exists at
 * construction and then updated by a default network callback that stays registered for the
 * monitor's lifetime.
 */
package com.lanvolin.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the device has a network, from ConnectivityManager's default network. */
class NetworkMonitor(context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * The flow has a value before any callback fires, so collectors see the current state at once.
     */
    private val state = MutableStateFlow(cm.activeNetwork != null)
    val isOnline: StateFlow<Boolean> = state

    init {
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { state.value = true }
            override fun onLost(network: Network) { state.value = false }
        })
    }
}
