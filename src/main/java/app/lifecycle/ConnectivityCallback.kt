package app.lifecycle

import android.net.ConnectivityManager
import android.net.Network

/**
 * @brief Handle network connectivity
 */
class ConnectivityCallback(

        private val monitor: ConnectivityMonitor
) : ConnectivityManager.NetworkCallback() {

    /**
     * The networks up now: losing one of them leaves the monitor connected while another stays.
     */
    private val networks = mutableSetOf<Network>()

    override fun onAvailable(network: Network) {
        networks += network
        monitor.connected = true
    }

    /**
     * Losing is not yet lost, so state changes only in onLost.
     */
    override fun onLosing(network: Network, maxMsToLive: Int) {}

    override fun onLost(network: Network) {
        networks -= network
        monitor.connected = networks.isNotEmpty()
    }

    /**
     * No matching network was found, so report disconnected.
     */
    override fun onUnavailable() {
        monitor.connected = false
    }
}
