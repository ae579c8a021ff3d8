/*
 * Defines the contract for reading the current network state and notifying listeners of changes.
 * The state is a sealed hierarchy: either not connected, or connected with a hasInternet flag.
 * createProvider picks the NetworkCallback-based implementation on API 24 and above, and the
 * broadcast-based one below that.
 */
package help.obd.driver.support.util.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import androidx.annotation.RequiresApi

interface ConnectivityProvider {

    fun getNetworkState(): NetworkState

    fun addListener(listener: ConnectivityStateListener)

    fun removeListener(listener: ConnectivityStateListener)

    interface ConnectivityStateListener {
        fun onConnectionStateChange(state: NetworkState)
    }

    sealed class NetworkState {

        object NotConnectedState : NetworkState()

        sealed class ConnectedState(val hasInternet: Boolean) : NetworkState() {

            /**
             * hasInternet is isConnectedOrConnecting, so a network that is still connecting
             * already counts as having internet.
             */
            data class ConnectedLegacy(val networkInfo: NetworkInfo) : ConnectedState(networkInfo.isConnectedOrConnecting)

            /**
             * hasInternet comes from NET_CAPABILITY_INTERNET, which means the network is meant to
             * reach the internet, not that access was validated.
             */
            @RequiresApi(Build.VERSION_CODES.N)
            data class Connected(val capabilities: NetworkCapabilities) : ConnectedState(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        }
    }

    companion object {
        fun createProvider(context: Context): ConnectivityProvider {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityProviderImpl(cm)
            } else {
                ConnectivityProviderLegacyImpl(context, cm)
            }
        }
    }
}
