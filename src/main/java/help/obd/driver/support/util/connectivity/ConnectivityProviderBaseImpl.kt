package help.obd.driver.support.util.connectivity

import help.obd.driver.support.util.connectivity.ConnectivityProvider.ConnectivityStateListener
import help.obd.driver.support.util.connectivity.ConnectivityProvider.NetworkState

/**
 * Keeps the listeners: subscribes to the platform when the first one is added and unsubscribes
 * when the last one is removed.
 */
abstract class ConnectivityProviderBaseImpl : ConnectivityProvider {
    private val listeners = mutableSetOf<ConnectivityStateListener>()

    override fun addListener(listener: ConnectivityStateListener) {
        if (listeners.add(listener) && listeners.size == 1) {
            subscribe()
        }
    }

    override fun removeListener(listener: ConnectivityStateListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            unsubscribe()
        }
    }

    protected fun dispatchChange(state: NetworkState) {
        listeners.toList().forEach { it.onConnectionStateChange(state) }
    }

    protected abstract fun subscribe()

    protected abstract fun unsubscribe()
}
