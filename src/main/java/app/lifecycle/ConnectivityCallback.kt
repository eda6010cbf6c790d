package app.lifecycle

import android.net.ConnectivityManager
import android.net.Network

/**
 * @brief Handle network connectivity
 */
class ConnectivityCallback(

        private val monitor: ConnectivityMonitor
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        monitor.connected = true
    }

    /**
     * Losing is not yet lost, so state changes only in onLost.
     */
    override fun onLosing(network: Network, maxMsToLive: Int) {}

    override fun onLost(network: Network) {
        monitor.connected = false
    }

    /**
     * No matching network was found, so report disconnected.
     */
    override fun onUnavailable() {
        monitor.connected = false
    }
}
