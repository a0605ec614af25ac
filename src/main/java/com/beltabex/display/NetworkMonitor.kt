/*
 * Wraps ConnectivityManager. startMonitoring registers one default-network callback that reports
 * each network arriving as true and each loss as false, replacing any earlier callback, and
 * stopMonitoring unregisters it. isOnline asks the current active network directly instead of
 * relying on the callback.
 */
package com.beltabex.display

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Reports the device's default network coming and going.
 */
class NetworkMonitor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun startMonitoring(onChange: (Boolean) -> Unit) {
        // Unregistering first keeps at most one callback registered, so a second start does not
        // report each change twice.
        stopMonitoring()
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Without a handler, ConnectivityManager calls back on its own thread, so onChange has
            // to move any UI work to the main thread itself.
            override fun onAvailable(network: Network) = onChange(true)
            override fun onLost(network: Network) = onChange(false)
        }
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    fun stopMonitoring() {
        callback?.let { connectivityManager.unregisterNetworkCallback(it) }
        callback = null
    }
}
