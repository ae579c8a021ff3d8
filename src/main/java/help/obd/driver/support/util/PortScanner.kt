/*
 * Probes the pass-through server's configured ports with plain TCP connects and records which ones
 * are reachable and which timed out. There are two ways in. check() always rescans and throws an
 * AndroidClientException when every probed port is blocked. The getters instead scan once, on
 * first use, and then return the cached lists. isPortOpen reads the host from
 * SharedPreferenceUtil. If that host cannot be resolved, it connects to a built-in host and stores
 * that host for later lookups.
 */
package help.obd.driver.support.util

import android.content.Context

import com.ixtetra.PassThroughClientLibrary.ClientException

import help.obd.driver.support.BuildConfig
import help.obd.driver.support.R
import help.obd.driver.support.util.exceptions.AndroidClientException

import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import timber.log.Timber

class PortScanner(
    private val context: Context
) {
    /**
     * Set after the first scan finishes. The getters rescan only while this is false, but check()
     * rescans every time.
     */
    private var arePortsChecked = false
    /**
     * Connect timeout in milliseconds for each probe, passed to Socket.connect.
     */
    private val TIMEOUT_DEFAULT = 2000

    private val portsList = listOf(BuildConfig.PORT_NETWORK_PT_FALLBACK, BuildConfig.PORT_NETWORK_PT_FALLBACK_80)
    private var blockedWebSockets = mutableListOf<Int>()
    private var blockedPtServerPorts = mutableListOf<Int>()
    private var openPorts = mutableListOf<Int>()


    /**
     * Assigns fresh lists rather than clearing the old ones, so a list handed out earlier by a
     * getter keeps its previous contents.
     */
    private fun checkPorts() {
        blockedWebSockets = mutableListOf()
        blockedPtServerPorts = mutableListOf()
        openPorts = mutableListOf()

        Timber.v("The m_list contains the following elements: $portsList")
        for (port in portsList) {
            val portIsOpen = isPortOpen(port)
            if (!openPorts.contains(port) && portIsOpen && (port == BuildConfig.PORT_NETWORK_PT_FALLBACK_80 || port == BuildConfig.PORT_NETWORK_PT_FALLBACK)) {
                openPorts.add(port)
            } else if (
                !portIsOpen
                && (port == BuildConfig.PORT_NETWORK_PT_FALLBACK_80 || port == BuildConfig.PORT_NETWORK_PT_FALLBACK)
                && !blockedPtServerPorts.contains(port)
            ) {
                // The contains check matters because isPortOpen already adds a port here when its
                // probe times out. Without the check, one timeout would add that port twice,
                // making the size 2 and the same as portsList, so arePtServerPortsBlocked would
                // report every port blocked.
                blockedPtServerPorts.add(port)

            }
        }

        Timber.v("after checkPorts The m_list contains the following elements: %s", portsList)
        arePortsChecked = true
    }

    private fun areWebsocketPortsBlocked(): Boolean {
        return blockedWebSockets.isNotEmpty()
    }

    private fun arePtServerPortsBlocked(): Boolean {
        // Blocked means every listed port failed. With two ports, one timeout leaves the size at 1
        // and returns false, and two give 2 and return true.
        return if (blockedPtServerPorts.size == portsList.size) {
            Timber.v("m_list_pt_server_blocked ports are blocked: $blockedPtServerPorts")
            true
        } else {
            false
        }
    }

    /**
     * Returns the live instance list, which the next checkPorts replaces rather than mutates.
     */
    fun getOpenPtServerPorts() = run {
        if (!arePortsChecked) {
            checkPorts()
        }
        openPorts
    }

    fun getBlockedPtServerPorts() = run {
        if (!arePortsChecked) {
            checkPorts()
        }
        blockedPtServerPorts
    }

    fun getBlockedWebSockedPorts() = run {
        if (!arePortsChecked) {
            checkPorts()
        }
        blockedWebSockets
    }

    /**
     * The websocket branch is tested first, so it wins when both conditions hold. Exceptions
     * thrown inside isPortOpen, such as a refused connection, leave this method before either test
     * runs.
     */
    fun check() {
        checkPorts()
        if (areWebsocketPortsBlocked()) {
            throw AndroidClientException(
                AndroidClientException.ANDROID_ERROR_WEB_SOCKET_PORT_BLOCKED,
                customMessage = context.getString(R.string.error_message_ports_are_blocked_format).format(
                    getBlockedWebSockedPorts()
                )
            )
        } else if (arePtServerPortsBlocked()) {
            throw AndroidClientException(
                AndroidClientException.ANDROID_ERROR_PT_SERVER_PORT_BLOCKED,
                customMessage = context.getString(R.string.error_message_ports_are_blocked_format).format(
                    getBlockedPtServerPorts()
                )

            )
        }
    }

    /**
     * Returns true when a TCP connection completes within timeout and false on a timeout. A
     * refused connection on a server port throws AndroidClientException instead, and any other
     * failure is wrapped in a ClientException.
     */
    private fun isPortOpen(port: Int, timeout: Int = TIMEOUT_DEFAULT): Boolean {
        return try {
            try {
                Socket().apply {
                    connect(
                        InetSocketAddress(
                            SharedPreferenceUtil.getPtHost(context), port
                        ), timeout
                    )
                    // Closed straight after connecting, since only reachability is tested and no
                    // data is sent.
                    close()
                }
            } catch (uhe: UnknownHostException) {
                // Stored host cannot be resolved: retry with the fallback host and remember it
                Socket().apply {
                    val uri = "pt001.passthrough.example"
                    Timber.v( "BuildConfig.HOST_NETWORK_PT_FALLBACK [$uri] [$port]")
                    connect(
                        InetSocketAddress(
                           uri, port
                        ), timeout
                    )
                    // Stored only after this connect succeeds, so a fallback host that also fails
                    // is never persisted.
                    SharedPreferenceUtil.setPtHost(context, uri)
                    close()
                }
            }
            true
        } catch (ce: ConnectException) {
            Timber.w(ce)
            if(port == BuildConfig.PORT_NETWORK_PT_FALLBACK_80 || port == BuildConfig.PORT_NETWORK_PT_FALLBACK) {
                throw AndroidClientException(AndroidClientException.ANDROID_ERROR_PORT_SCAN_SERVER_DOWN)
            } else {
                false
            }
        } catch (ste: SocketTimeoutException) {
            if (port == BuildConfig.PORT_NETWORK_PT_FALLBACK_80 || port == BuildConfig.PORT_NETWORK_PT_FALLBACK){
                // Recorded here as well as in checkPorts, which skips ports already present.
                blockedPtServerPorts.add(port)
            }
            Timber.w(ste)
            false
        } catch (e: Exception) {
            Timber.e(e)
            throw ClientException(e, ClientException.CEX_ERROR_CODE_IO_SOCKET_EXCEPTION)
        }
    }

}
