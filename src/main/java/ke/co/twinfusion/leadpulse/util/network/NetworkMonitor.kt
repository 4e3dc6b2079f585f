/*
 * Turns the platform's default-network callbacks into a cold Flow of online and offline values.
 * Each collector registers its own callback, and awaitClose unregisters it when collection stops.
 */
package ke.co.twinfusion.leadpulse.util.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Whether the device has a network connection, from the platform's connectivity service. */
class NetworkMonitor(context: Context) {

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The current state at once, then each change. */
    fun isOnline(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // A network that becomes available counts as online without any check of its
            // capabilities.
            override fun onAvailable(network: Network) { trySend(true) }
            // Losing one network may leave another one active, so the state is read again instead
            // of being set to false.
            override fun onLost(network: Network) { trySend(connectedNow()) }
        }
        // This is sent before registering, so a collector gets a value even if no callback fires.
        // distinctUntilChanged drops the repeat when onAvailable then sends true.
        trySend(connectedNow())
        connectivity.registerDefaultNetworkCallback(callback)
        awaitClose { connectivity.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    /**
     * The device counts as online only if the active network reports the internet capability. No
     * active network, or no capabilities for it, gives false.
     */
    private fun connectedNow(): Boolean =
        connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
