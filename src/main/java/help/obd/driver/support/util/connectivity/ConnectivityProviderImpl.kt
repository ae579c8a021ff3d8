/*
 * Follows the default network through a ConnectivityManager callback on API 24 and above.
 * Capability updates become Connected states and loss becomes NotConnectedState, and both are
 * passed to dispatchChange. subscribe and unsubscribe register and remove the same callback
 * object, so they must be called in pairs.
 */
package help.obd.driver.support.util.connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class ConnectivityProviderImpl(
    private val cm: ConnectivityManager
) : ConnectivityProviderBaseImpl() {

    private val networkCallback = ConnectivityCallback()

    override fun subscribe() {
        cm.registerDefaultNetworkCallback(networkCallback)
    }

    override fun unsubscribe() {
        cm.unregisterNetworkCallback(networkCallback)
    }

    override fun getNetworkState(): ConnectivityProvider.NetworkState {
        // activeNetwork is null when offline; getNetworkCapabilities then yields null, which maps
        // to NotConnectedState.
        val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        return if (networkCapabilities != null) {
            ConnectivityProvider.NetworkState.ConnectedState.Connected(networkCapabilities)
        } else {
            ConnectivityProvider.NetworkState.NotConnectedState
        }
    }

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // This fires on every capability change, so listeners can receive several Connected
            // states for the same network.
            dispatchChange(ConnectivityProvider.NetworkState.ConnectedState.Connected(capabilities))
        }

        override fun onLost(network: Network) {
            dispatchChange(ConnectivityProvider.NetworkState.NotConnectedState)
        }
    }
}
