/*
 * Invokes the supplied function whenever a network becomes available, is lost or changes
 * capabilities, and discards the Boolean it returns. Capability changes can fire many times for
 * one network.
 */
package org.calrofen.androidtv.download

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkChangeCallback(
    private val callback: () -> Boolean
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        callback.invoke()
    }

    override fun onLost(network: Network) {
        callback.invoke()
    }

    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities
    ) {
        callback.invoke()
    }
}
