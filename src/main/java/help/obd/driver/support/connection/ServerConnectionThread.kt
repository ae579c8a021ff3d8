/*
 * Background thread that bridges a USB-attached device to a pass-through server and gives the
 * listener a web URL for it. Each pass of run waits for USB permission, then calls init, which
 * checks internet access, opens the USB port, builds the ClientThread and ClientCommandThread,
 * scans for open server ports and connects on the first one that accepts. While connected, it
 * polls once a second: a changed connector_uuid or USB serial produces a URL, and a finished
 * client thread either rethrows its exception or stops everything. Errors are reported, then
 * cleanup drops both client threads so the next pass rebuilds them.
 */
package help.obd.driver.support.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.ixtetra.PassThroughClientLibrary.ClientDefines
import com.ixtetra.PassThroughClientLibrary.ClientException
import com.ixtetra.PassThroughClientLibrary.ClientThread

import help.obd.driver.support.BuildConfig
import help.obd.driver.support.R
import help.obd.driver.support.connection.command.ClientCommandThread
import help.obd.driver.support.util.PortScanner
import help.obd.driver.support.util.SharedPreferenceUtil
import help.obd.driver.support.util.exceptions.AndroidClientException
import help.obd.driver.support.util.usb.UsbHelper

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder


import timber.log.Timber

/**
 * The context serves USB access, preferences, string resources and connectivity checks; the
 * listener receives URLs, errors, shutdown, and clearErrorState on each healthy second.
 */
class ServerConnectionThread(private val context: Context, private val listener: ConnectionThreadListener) :
    Thread() {
    /**
     * Port of the current socket connection, 0 until setupSocketConnection succeeds; it is sent in
     * each URL as port_connected.
     */
    private var portConnected = 0
    /**
     * Makes setupSocketConnection skip reconnecting while it is true; cleanup sets it false, and
     * the one-minute shutdown only happens while it is false.
     */
    private var isSocketConnected = false
    private val usbHelper: UsbHelper
    /**
     * Both thread references are null after cleanup, and checkUsbCommunication recreates them on
     * the next init.
     */
    private var clientThread: ClientThread? = null
    private var clientCommandThread: ClientCommandThread? = null
    private var portScanner: PortScanner? = null

    /**
     * Volatile because stopThread may run on another thread while run reads this flag.
     */
    @Volatile
    private var isRunning = true
    /**
     * Start of the current streak of cannot-connect errors, 0 when there is none; init resets it
     * once the network check passes.
     */
    private var socketExceptionTime: Long = 0
    /**
     * The serial and uuid values from the previous pass, compared with the current ones so
     * onUrlReady fires only on a change.
     */
    private var serial: String? = null
    private var previousSerial: String? = null
    private var previous_connector_uuid: String? = null

    companion object {
        /**
         * Shared across instances; pt_host keeps these defaults until the reset step loads it from
         * SharedPreferenceUtil, and setupSocketConnection connects to pt_host.
         */
        @Volatile
        var pt_host = "<unknown>"

        @Volatile
        var pt_port = 0
    }

    init {
        // initialize the Usb helper
        usbHelper = UsbHelper(context)
    }

    override fun run() {
        // Counts outer passes that did not reach the main loop. Example: passes see 0 through 8
        // and only increment; the pass that sees 9 reloads host and port, resets to 0 and then
        // increments to 1.
        var counter = 0
        while (isRunning) {
            Timber.v("ServerConnectionThread  is running")
            try {
                Timber.v("check_reset_counter [%d]", counter)

                // periodically reset the pt_host and pt_port variables to their default values
                if (counter >= 9) {
                    counter = 0
                    // reset the variables
                    Timber.v("Reset global pt_host and pt_port variable to default values")
                    pt_host = SharedPreferenceUtil.getPtHost(context)
                    pt_port = SharedPreferenceUtil.getPtPort(context)
                }
                counter++
                Timber.d("usbHelper.hasPermission()")
                // check if we have permission to access the USB controls
                if (!usbHelper.hasPermission()) {
                    Timber.d("usbHelper.requestPermission()")
                    usbHelper.requestPermission(context)
                    sleep(1000)
                    continue
                }
                // init may throw ClientException or AndroidClientException, which the catch blocks
                // below handle.
                init()

                // the reset counter starts over once the main loop is entered
                counter = 0

                // main loop
                while (isRunning) {
                    // check if we are already connected to the web server
                    if (ClientCommandThread.connector_uuid.isNotEmpty() && serial!!.isNotEmpty()) {
                        Timber.v("connector_uuid: %s", ClientCommandThread.connector_uuid)
                        // check if the connector_uuid has changed
                        if (ClientCommandThread.connector_uuid != previous_connector_uuid) {
                            Timber.v("New connector_uuid found: %s", ClientCommandThread.connector_uuid)
                            val url = buildUrl(
                                ClientCommandThread.connector_uuid,
                                portConnected
                            )
                            listener.onUrlReady(url)
                        }
                    } else {
                        Timber.v("the connector_uuid is empty")
                    }
                    // Recorded even when empty, so a uuid that disappears and then returns with
                    // the same value still produces a new URL.
                    previous_connector_uuid = ClientCommandThread.connector_uuid

                    // check if the clientThread is alive
                    if (clientThread != null && clientThread!!.isFinished) {
                        if (clientThread != null && clientThread!!.clientException != null) {
                            val clientException: ClientException = clientThread!!.clientException
                            Timber.w(clientException, "clientThread getClientException")
                            throw clientException
                        }
                        stopThread()
                    }

                    // check if the clientCommand is alive
                    if (clientCommandThread != null && clientCommandThread!!.isFinished) {
                        if (clientCommandThread != null && clientCommandThread!!.clientException != null) {
                            val clientException: ClientException? =
                                clientCommandThread!!.clientException
                            Timber.w(clientException, "clientThread getClientException")
                            throw clientException!!
                        }
                        stopThread()
                    }
                    // Reached only on a pass with no rethrown error, so the listener's error state
                    // is cleared once per healthy second.
                    listener.clearErrorState()
                    sleep(1000)
                }
            } catch (e: ClientException) {
                Timber.w(e)

                // Cannot-connect errors are reported as a lost internet connection. Example: the
                // first error at time t records t and retries; an error at t+30s retries; an error
                // after t+60s with no socket connected tells the listener to shut down and leaves
                // run.
                if (e.errorCode.getCode() == ClientException.CEX_ERROR_CODE_CANNOT_CONNECT) {
                    listener.onClientException(AndroidClientException(AndroidClientException.ANDROID_ERROR_INTERNET_CONNECTION_LOST))
                    if (socketExceptionTime == 0L) {
                        socketExceptionTime = System.currentTimeMillis()
                    }

                    if (!isSocketConnected) {
                        if (socketExceptionTime + (60 * 1000) < System.currentTimeMillis()) {
                            Timber.v("going down....")
                            listener.shutdown()
                            cleanup()
                            break
                        }
                    }
                } else {
                    listener.onClientException(e)
                }
                // Waits two seconds, then cleans up so the next pass rebuilds the client threads.
                sleep(2 * 1000)
                cleanup()
            } catch (e: Exception) {
                // Any other failure is wrapped with the unknown-exception code and retried after
                // 15 seconds.
                Timber.e(e)
                listener.onClientException(ClientException(e, ClientException.CEX_ERROR_CODE_UNKOWN_EXCEPTION))
                sleep(15 * 1000)
                cleanup()
            }
        }
    }

    /**
     * Returns 0 whenever no command thread exists, for example right after cleanup.
     */
    val firmwareWaitTime: Int
        get() = if (clientCommandThread != null) {
            clientCommandThread!!.firmwareWaitTime
        } else 0

    /**
     * Order matters: the ClientThread must exist before setupSocketConnection configures and
     * connects it, and the serial is read only after the connection attempt.
     */
    private fun init() {
        //check the network
        checkNetworkConnection(context)
        socketExceptionTime = 0

        // setup USB connection
        setupUsb(context)

        // start the port check
        portScanner = PortScanner(context)
        portScanner!!.check()

        // start Socket polling only if USB is available.
        val port_list = portScanner?.getOpenPtServerPorts() ?: emptyList()
        setupSocketConnection(port_list)

        // read the serial number of the usb device
        Timber.d("usbHelper.getSerialDecimal()")
        serial = usbHelper.getSerialDecimal(context)
        // The first read also counts as a change, because previousSerial starts as null; this
        // URL's path is the serial rather than the connector_uuid.
        if (serial != previousSerial) {
            // the serial number had changed
            val url = buildUrl(serial, portConnected)
            listener.onUrlReady(url)
        }
        previousSerial = serial
    }

    private fun setupUsb(context: Context) {
        Timber.d("setupUsb")
        try {
            // An IOException while opening the port is rethrown as a ClientException with the IO
            // error code and the driver_not_available message.
            usbHelper.openPort(context)
            checkUsbCommunication(context)
        } catch (e: IOException) {
            Timber.v("usb setup failed")
            throw ClientException(context.getString(R.string.driver_not_available), ClientException.CEX_ERROR_CODE_IO_EXCEPTION)
        }
        Timber.v("usb setup successful")
    }

    private fun checkUsbCommunication(context: Context) {
        Timber.d("checkUsbCommunication")
        try {
            // check if we already have a ClientThread
            if (clientThread == null) {

                // setup ClientThread
                val usbIOConnection = usbHelper.getIOStream()
                clientThread = ClientThread(usbIOConnection)

                // setup a new ClientCommandThread
                if (clientCommandThread == null) {
                    clientCommandThread = ClientCommandThread(clientThread!!, context)
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
            val error_message = context.getString(R.string.error_message_usb_no_communication)
            throw ClientException(error_message, ClientException.CEX_ERROR_CODE_IO_EXCEPTION)
        }
    }

    /**
     * Call this to see if the server has internet access.
     *
     * @throws AndroidClientException if no Internet connection is available
     */
    @Throws(AndroidClientException::class)
    fun checkNetworkConnection(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and above, the active network must report INTERNET capability; older versions
        // only need an active network that is connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities: NetworkCapabilities? =
                cm.getNetworkCapabilities(cm.activeNetwork)
            if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
        } else {
            val networkInfo = cm.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) return
        }
        throw AndroidClientException(AndroidClientException.ANDROID_ERROR_WIFI_CONNECTION_LOST)
    }

    private fun setupSocketConnection(port_list: List<Int>): Boolean {
        Timber.v("setupSocketConnection called")
        Timber.v("m_socket_connected: %b", isSocketConnected)

        // Ports are tried in list order until one connects. A failure on an earlier port moves on
        // to the next one, while a failure on the last port throws. Example: for [a, b, c], if a,
        // b and c all fail, index reaches 3 >= 3 and the method throws.
        if (!isSocketConnected) {
            // try the open ports one after another
            val iterator = port_list.iterator()
            val listSize = port_list.size
            var index = 0
            while (iterator.hasNext() && !isSocketConnected) {
                Timber.v("iterator.hasNext()")
                index++
                val port = iterator.next()
                try {

                    // Creating the socket connection
                    if (clientThread != null) {

                        // read the identifier of the connector
                        val connectorIdentifier: Int = clientThread!!.connectorIdentifier
                        // The connector identifier becomes the client thread's description before
                        // it connects.
                        Timber.v(
                            "Found new connector [%d] on port [%d]",
                            connectorIdentifier,
                            port
                        )

                        clientThread!!.setDescription(connectorIdentifier.toString())
                        clientThread!!.setDebug(false)
                        clientThread!!.setClientType(ClientDefines.CLIENT_TYPE_ANDROID)
                        Timber.v("Connecting to server [%s:%d]", pt_host, port)
                        // connect must come before start, so the thread starts on an established
                        // connection.
                        clientThread!!.connect(pt_host, port)
                        clientThread!!.start()
                        Timber.v("ConnectionManagerThread: clientThread Started")

                        // reinitiate the clientCommandThread
                        clientCommandThread = ClientCommandThread(clientThread!!, context)
                        clientCommandThread!!.start()
                        Timber.v("ConnectionManagerThread: clientCommandThread Started")
                    }

                    // remember the port, the socket connection is on.
                    portConnected = port
                    isSocketConnected = true
                } catch (e: Exception) {
                    Timber.e(e)
                    isSocketConnected = false

                    if (index >= listSize) {
                        throw AndroidClientException(AndroidClientException.ANDROID_ERROR_INTERNET_CONNECTION_LOST)
                    }
                }
            }
        }
        return isSocketConnected
    }

    /**
     * Set the thread to sleep for a certain amount of time
     *
     * @param milliseconds
     */
    private fun sleep(milliseconds: Int) {
        try {
            // An interrupt during the wait triggers cleanup and returns early; the caller then
            // carries on with its loop.
            Thread.sleep(milliseconds.toLong())
        } catch (ie: InterruptedException) {
            Timber.w(ie)
            cleanup()
        }
    }

    /**
     * Cleans up all resources
     */
    fun cleanup() {
        Timber.v("cleanup called")
        // Marks the socket disconnected, asks the client thread to shut down, releases the USB
        // port and drops both references. The command thread itself is stopped only by stopThread.
        isSocketConnected = false

        // shut down any socket that we had open
        if (clientThread != null) {
            clientThread!!.setShutdown(true)
        }
        usbHelper.cleanUp(context)
        clientThread = null
        clientCommandThread = null
    }

    /**
     * Stop the main ConnectionManagerThread loop
     */
    fun stopThread() {
        Timber.v("stopThread called")
        // Clearing the flag ends both loops in run after the current step; the command thread is
        // stopped before cleanup drops its reference.
        isRunning = false
        if (clientCommandThread != null) {
            clientCommandThread!!.stopThread()
        }
        cleanup()
    }

    /**
     * Build up the correct URL
     *
     * @param connector_uuid  connector_uuid
     * @param port_connected Port that was connected
     * @return The correct web link
     */
    private fun buildUrl(connector_uuid: String?, port_connected: Int): String {
        // Appends brand, manufacturer, model, release:SDK, the URL-encoded app name, version name
        // and code, and the port. URLEncoder turns spaces into '+', which then become %20, and raw
        // spaces in other fields become underscores. Example: app name "My App" becomes My+App and
        // then My%20App, and model "A B" becomes A_B.
        var url: StringBuilder? = null
        val web_url = "https://portal.example"
        Timber.v("web_url from buildUrl(): %s", web_url)
        try {
            url = StringBuilder("$web_url/$connector_uuid")
            url.append("?platform=").append(Build.BRAND)
            url.append("&phone_manufacturer=").append(Build.MANUFACTURER)
            url.append("&phone_model=").append(Build.MODEL)
            url.append("&platform_version=").append(Build.VERSION.RELEASE).append(":")
                .append(Build.VERSION.SDK_INT)
            url.append("&app_name=")
                .append(URLEncoder.encode(context.getString(R.string.app_name), "UTF-8"))
            url.append("&app_version=").append(BuildConfig.VERSION_NAME)
            url.append("&app_version_number=").append(BuildConfig.VERSION_CODE)
            url.append("&port_connected=").append(port_connected)
        } catch (e: UnsupportedEncodingException) {
            Timber.e(e)
            url = null
        }
        // replace the spaces in the url
        val result = url.toString()
            .replace("+", "%20")
            .replace(" ", "_")
        Timber.v("url: %s", result)
        return result
    }
}
