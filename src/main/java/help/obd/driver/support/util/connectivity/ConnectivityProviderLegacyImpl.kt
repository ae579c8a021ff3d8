/*
 * Follows connectivity below API 24 by listening for the CONNECTIVITY_ACTION broadcast and
 * building states from NetworkInfo. The receiver must be unregistered through the same context it
 * was registered with, which is why the context is kept as a field. getNetworkState treats any
 * non-null active NetworkInfo as connected and leaves hasInternet to report whether it is actually
 * up.
 */
package help.obd.driver.support.util.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

class ConnectivityProviderLegacyImpl(
    private val context: Context,
    private val cm: ConnectivityManager
) : ConnectivityProviderBaseImpl() {

    private val receiver = ConnectivityReceiver()

    override fun subscribe() {
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun unsubscribe() {
        context.unregisterReceiver(receiver)
    }

    override fun getNetworkState(): ConnectivityProvider.NetworkState {
            val networkInfo: NetworkInfo? = cm.activeNetworkInfo
            return if (networkInfo != null) {
                ConnectivityProvider.NetworkState.ConnectedState.ConnectedLegacy(networkInfo)
            } else {
                ConnectivityProvider.NetworkState.NotConnectedState
            }
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        /**
         * The active network wins when it is up. Otherwise the broadcast's network is used if its
         * up-or-down status differs from the active one. For example, an active network that is
         * down plus a changed network that is connecting yields ConnectedLegacy with hasInternet
         * true.
         */
        @Suppress("DEPRECATION")
        override fun onReceive(c: Context, intent: Intent) {
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            val changeNetwork: NetworkInfo? = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO)

            val state: ConnectivityProvider.NetworkState =
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting) {
                    ConnectivityProvider.NetworkState.ConnectedState.ConnectedLegacy(activeNetwork)
                } else if (activeNetwork != null && changeNetwork != null
                    && activeNetwork.isConnectedOrConnecting != changeNetwork.isConnectedOrConnecting
                ) {
                    ConnectivityProvider.NetworkState.ConnectedState.ConnectedLegacy(changeNetwork)
                } else {
                    // Uses whichever info exists, so a network that is down still yields
                    // ConnectedLegacy with hasInternet false. Listeners get NotConnectedState only
                    // when both are null.
                    val finalNetwork = activeNetwork ?: changeNetwork
                    if (finalNetwork != null) {
                        ConnectivityProvider.NetworkState.ConnectedState.ConnectedLegacy(finalNetwork)
                    } else {
                        ConnectivityProvider.NetworkState.NotConnectedState
                    }
                }

            dispatchChange(state)
        }
    }
}
