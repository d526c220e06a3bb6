/*
 * Wraps one ConnectivityManager default-network callback around two lambdas.
 * registerNetworkCallback creates, stores and registers it; unregisterNetworkCallback removes it
 * and clears the field. The lambdas run on ConnectivityManager's callback thread, so callers must
 * switch threads for UI work.
 */
package com.norbefen.pro

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Tells its owner when the default network comes back and when it is lost.
 */
class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun registerNetworkCallback(onAvailable: () -> Unit, onLost: () -> Unit) {
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onAvailable()
            override fun onLost(network: Network) = onLost()
        }
        connectivityManager.registerDefaultNetworkCallback(callback!!)
    }

    fun unregisterNetworkCallback() {
        callback?.let { connectivityManager.unregisterNetworkCallback(it) }
        callback = null
    }
}
