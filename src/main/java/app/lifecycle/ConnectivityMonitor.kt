/*
 * Tracks whether the device has a network connection. On API 26 and up, reset registers a callback
 * that keeps connected up to date and onDestroy unregisters it. Below that, isReady asks the
 * active network directly.
 */
package app.lifecycle

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build

/**
 * @brief Network connectivity state monitor
 */
class ConnectivityMonitor(

    context : Context

) : ConnectivityManager.NetworkCallback(), LifecycleHandler {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager

    /**
     * Lazy network change callback
     */
    private val callback = lazy { ConnectivityCallback(this) }

    /**
     * The callback path is used only on Oreo (API 26) and later.
     */
    private val supportsNetworkCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Written on the callback thread and read by isReady, hence volatile.
     */
    @Volatile
    var connected = false

    override fun isReady(): Boolean =
        when {

            supportsNetworkCallback -> connected

            else -> connectivityManager.activeNetworkInfo?.isConnected == true
        }

    override fun reset() {

        if (supportsNetworkCallback) {

            connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), callback.value)
        }
    }

    override fun onDestroy() {

        if (supportsNetworkCallback) {

            connectivityManager.unregisterNetworkCallback(callback.value)
        }
    }
}
