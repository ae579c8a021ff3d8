/*
 * Runs a worker thread that serves command requests arriving from a pass-through server through
 * the client thread's request queue, and answers or acts on each one. One loop takes each request
 * and branches on its command code. Some requests get an answer: an echo, network or version info,
 * or the stored gateway address. Others change state: a new gateway or server host and port are
 * written into ServerConnectionThread's shared fields, or the client is shut down after an error
 * state. Callers read firmwareWaitTime to get a wait derived from the last server packet, call
 * stopThread to end the loop, and poll isFinished.
 */
package help.obd.driver.support.connection.command

import android.content.Context

import com.ixtetra.PassThroughClientLibrary.ClientDefines
import com.ixtetra.PassThroughClientLibrary.ClientException
import com.ixtetra.PassThroughClientLibrary.ClientMessageClientCommand
import com.ixtetra.PassThroughClientLibrary.ClientNetworkInfo
import com.ixtetra.PassThroughClientLibrary.ClientRedirectDataTransferObject
import com.ixtetra.PassThroughClientLibrary.ClientThread
import com.ixtetra.PassThroughClientLibrary.ClientVersionInfo
import com.ixtetra.PassThroughClientLibrary.PacketNotify
import com.ixtetra.PassThroughClientLibrary.PassThroughGatewayInstanceAddress
import com.ixtetra.PassThroughClientLibrary.PassThroughServerInstanceAddress
import com.ixtetra.PassThroughClientLibrary.PassThroughServerInstanceManager

import help.obd.driver.support.BuildConfig
import help.obd.driver.support.connection.ServerConnectionThread
import help.obd.driver.support.util.SharedPreferenceUtil

import java.net.NetworkInterface
import java.util.Collections

import nl.garlerio.Utils.Conversion
import nl.garlerio.Utils.ErrorCodeException
import nl.garlerio.Utils.LogOutput
import nl.garlerio.Utils.ThreadSafeList
import nl.garlerio.Utils.ThreadSafeQueue

import timber.log.Timber

/**
 * Holds the client thread whose request queue feeds the loop and which carries every answer, plus
 * a Context used only for the stored gateway host and port.
 */
class ClientCommandThread(private val clientThread: ClientThread, private val context: Context) : Thread() {

    /**
     * Set only when an iteration throws, and never cleared afterwards, so it holds the most recent
     * failure message wrapped with an unknown-exception code.
     */
    var clientException: ClientException? = null
        private set
    private val threadSafeQueue: ThreadSafeQueue<ClientMessageClientCommand>
    /**
     * Volatile because stopThread runs on another thread. Clearing it ends the loop only after the
     * current iteration finishes, which includes the take from the queue.
     */
    @Volatile
    private var isRunning = true
    /**
     * Becomes true only after run leaves its loop, so callers can poll it to see that the worker
     * has really stopped.
     */
    @Volatile
    var isFinished = false
        private set

    init {
        // This is the same queue instance the client thread owns, so requests it places there are
        // the ones this thread consumes.
        threadSafeQueue = clientThread.clientCommandRequestQueue
    }

    override fun run() {
        while (isRunning) {
            try {
                // Each pass handles one request, and the if-chain below picks a branch by
                // comparing its command code.
                val clientRequestedCommandRequest: ClientMessageClientCommand = threadSafeQueue.take()
                Timber.d("Received client command request [$clientRequestedCommandRequest]")
                if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_NOTIFY_TIMESTAMP) {
                    Timber.v("Received [CLIENT_COMMAND_NOTIFY_TIMESTAMP]")
                    // Send back the same packet
                    clientThread.transmitClientCommandResponse(clientRequestedCommandRequest)
                    Timber.d("Sent back [$clientRequestedCommandRequest]")
                } else if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_NOTIFY_CONNECTOR_INFO) {
                    Timber.v("Received [CLIENT_COMMAND_NOTIFY_CONNECTOR_INFO]")
                    // Send back the same packet
                    clientThread.transmitClientCommandResponse(clientRequestedCommandRequest)
                    Timber.d("Sent [$clientRequestedCommandRequest]")
                } else if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_GET_NETWORK_INFO) {
                    Timber.v("Received [CLIENT_COMMAND_GET_NETWORK_INFO]")
                    // Only interfaces whose display name contains "wlan" or "eth" are kept, which
                    // leaves out names such as "lo". If none match, an empty enumeration is still
                    // sent.
                    val networkInterfaces = NetworkInterface.getNetworkInterfaces()
                    val ethernetInterfaces: MutableList<NetworkInterface> = ArrayList()
                    while (networkInterfaces.hasMoreElements()) {
                        val n = networkInterfaces.nextElement()
                        if (n.displayName.contains(("wlan")) || n.displayName.contains(("eth"))) {
                            ethernetInterfaces.add(n)
                        }
                    }
                    val ethernetInterfacesEnumeration = Collections.enumeration(ethernetInterfaces)
                    val clientNetworkInfoDTO = ClientNetworkInfo(ethernetInterfacesEnumeration)
                    val payload = clientNetworkInfoDTO.bytes

                    val requestCommandResponse = ClientMessageClientCommand(ClientDefines.CLIENT_COMMAND_GET_NETWORK_INFO, payload)
                    clientThread.transmitClientCommandResponse(requestCommandResponse)
                    Timber.d("Sent [$requestCommandResponse]")
                } else if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_GET_VERSION_INFO) {
                    Timber.v("Received [CLIENT_COMMAND_GET_VERSION_INFO]")
                    val versionname = BuildConfig.VERSION_NAME
                    // A version name of "1.4.12-DEBUG" becomes "1.4.12", then the list
                    // ["1","4","12"], which is parsed below into the numbers 1, 4 and 12.
                    val clientVersionStrings: MutableList<String> = versionname.replace("-DEBUG", "").split(".").toMutableList()
                    if (clientVersionStrings.size != 3) {
                        // Just throw in BS if something went wrong.
                        clientVersionStrings[0] = "0"
                        clientVersionStrings[1] = "0"
                        clientVersionStrings[2] = "999"
                    }
                    Timber.v("Version name [$clientVersionStrings]")
                    try {

                        // A part that is not a number throws NumberFormatException. That is caught
                        // below and logged, so no version answer is sent for this request.
                        val clientVersionInfo = Integer.valueOf(clientVersionStrings[0])
                        val bootloaderFlashRoutineVersionInfo = Integer.valueOf(clientVersionStrings[1])
                        val beepFlashRoutineVersionNumber = Integer.valueOf(clientVersionStrings[2])

                        val clientVersionInfoDTO = ClientVersionInfo(ClientDefines.CLIENT_TYPE_ANDROID, clientVersionInfo, bootloaderFlashRoutineVersionInfo, beepFlashRoutineVersionNumber)
                        val payload = clientVersionInfoDTO.bytes

                        val requestCommandResponse = ClientMessageClientCommand(ClientDefines.CLIENT_COMMAND_GET_VERSION_INFO, payload)
                        clientThread.transmitClientCommandResponse(requestCommandResponse)
                        Timber.d("Sent [$requestCommandResponse]")
                    } catch (e: NumberFormatException) {
                        Timber.e(e, "Error when parsing version info. ($versionname) Are we using the (int).(int).(int) format?")
                    } catch (e: ErrorCodeException) {
                        Timber.e(e, "Error when parsing version info. ($versionname) are all numbers in the version < 1000?")
                    }
                } else if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_REDIRECT_CLIENT_FAILURES) {
                    Timber.v("Received [CLIENT_COMMAND_REDIRECT_CLIENT_FAILURES]")
                    // The answer is built from a fresh empty list and a default-constructed server
                    // address, so it never carries real earlier servers.
                    val previousServers = ThreadSafeList<PassThroughServerInstanceAddress>()
                    val failuresDTO = ClientRedirectDataTransferObject(1,
                        PassThroughServerInstanceAddress(), previousServers)
                    val requestCommandResponse = ClientMessageClientCommand(ClientDefines.CLIENT_COMMAND_REDIRECT_CLIENT_FAILURES, failuresDTO.bytes)
                    LogOutput.verboseln("Transmitting client_command_response [$requestCommandResponse]")
                    clientThread.transmitClientCommandResponse(requestCommandResponse)
                } else if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_REDIRECT_SET_ERROR_STATE) {
                    Timber.v("Received [CLIENT_COMMAND_REDIRECT_SET_ERROR_STATE]")
                    // Only the fatal and scaling-unavailable states are acted on; any other value
                    // is logged and gets no reply.
                    val errorState = clientRequestedCommandRequest.arg1
                    if (errorState.toInt() == ClientDefines.CLIENT_REDIRECT_ERROR_STATE_FATAL) {
                        clientThread.transmitClientCommandResponse(clientRequestedCommandRequest)
                        Timber.d("Sent back [$clientRequestedCommandRequest]")
                        Timber.v("PTG server announced we have a problem. The client is not able to connect to any PT server")
                        // The request is echoed before this sleep and setShutdown, so the
                        // acknowledgement goes out while the connection is still up. This worker
                        // is paused for the whole wait.
                        sleep(5000)
                        Timber.v("Disconnect")
                        clientThread.setShutdown(true)
                    } else if (errorState.toInt() == ClientDefines.CLIENT_REDIRECT_ERROR_STATE_PT_SCALING_PTSERVERS_NOT_AVAILABLE) {
                        Timber.v("CLIENT_REDIRECT_ERROR_STATE_PT_SCALING_PTSERVERS_NOT_AVAILABLE\n")
                        clientThread.transmitClientCommandResponse(clientRequestedCommandRequest)
                        Timber.d("Sent back [$clientRequestedCommandRequest]")
                        // Same order as the fatal case, but the wait is 60 seconds rather than 5.
                        sleep(60000)
                        Timber.v("Disconnect")
                        clientThread.setShutdown(true)
                    } else {
                        Timber.d("Received unknown client command arg1 [${clientRequestedCommandRequest.arg1}]")
                    }
                } else if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_REDIRECT_GET_DEFAULT_PTG) {
                    Timber.v("Received [CLIENT_COMMAND_REDIRECT_GET_DEFAULT_PTG]")
                    try {
                        val hostname: String = SharedPreferenceUtil.getPtHost(context)
                        val port: Int = SharedPreferenceUtil.getPtPort(context)

                        // An empty stored host means nothing is sent back, so the server gets no
                        // answer for this request.
                        if (hostname.isNotEmpty()) {
                            // The Short keeps the low 16 bits of the stored port, so 8080 stays
                            // 8080 but 40000 becomes -25536.
                            val passThroughGatewayInstanceAddress = PassThroughGatewayInstanceAddress(hostname, port.toShort())
                            Timber.v("Send back to server: $passThroughGatewayInstanceAddress")
                            val payload = passThroughGatewayInstanceAddress.bytes

                            val requestCommandResponse = ClientMessageClientCommand(ClientDefines.CLIENT_COMMAND_REDIRECT_GET_DEFAULT_PTG, payload)
                            clientThread.transmitClientCommandResponse(requestCommandResponse)
                        }
                    } catch (e: ClientException) {
                        Timber.w("Not able to get the default PTG")
                        Timber.v(e.stackTraceToString())
                    }
                } else if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_REDIRECT_UPDATE_DEFAULT_PTG) {
                    Timber.v("Received [CLIENT_COMMAND_REDIRECT_UPDATE_DEFAULT_PTG]")
                    try {
                        // What if there is more then one stated by the PTG server?
                        val payloadData = clientRequestedCommandRequest.payloadDataBytes
                        // Only one gateway address is decoded from the payload, as the comment
                        // above notes.
                        val passThroughGatewayInstanceAddress = PassThroughGatewayInstanceAddress(payloadData)
                        Timber.v("Received a passthrough gateway instance address: $passThroughGatewayInstanceAddress")

                        val hostname: String = passThroughGatewayInstanceAddress.hostname
                        val port = Conversion.toInt(passThroughGatewayInstanceAddress.port)

                        // The shared host and port are set, then saved to preferences, before
                        // setShutdown is called, so the new target is in place when the current
                        // connection is ended.
                        ServerConnectionThread.pt_host = hostname
                        ServerConnectionThread.pt_port = port

                        SharedPreferenceUtil.setPtHost(context, ServerConnectionThread.pt_host)
                        SharedPreferenceUtil.setPtPort(context, ServerConnectionThread.pt_port)

                        clientThread.setShutdown(true)
                    } catch (e: ClientException) {
                        Timber.w("Not able to find a valid host to connect to")
                        Timber.v(e.stackTraceToString())
                    }
                } else if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_REDIRECT_CLIENT) {
                    Timber.v("Received [CLIENT_COMMAND_REDIRECT_CLIENT]")
                    // Unlike the gateway update above, this redirect changes only the shared
                    // fields and saves nothing to preferences.
                    val payloadData = clientRequestedCommandRequest.payloadDataBytes
                    // What if there is more then one stated by the PTG server?
                    val passThroughServerInstanceManager = PassThroughServerInstanceManager(payloadData)
                    try {
                        // Of the servers decoded from the payload, only the one returned as
                        // fastest is used. Its IPv4 string becomes the host.
                        val passThroughServerInstanceAddress: PassThroughServerInstanceAddress = passThroughServerInstanceManager.fastestPassThroughServerInstanceAddress
                        Timber.v("Received a client redirect command: $passThroughServerInstanceAddress")

                        val hostname: String = passThroughServerInstanceAddress.ipAddressV4AsString
                        val port = Conversion.toInt(passThroughServerInstanceAddress.port)
                        ServerConnectionThread.pt_host = hostname
                        ServerConnectionThread.pt_port = port

                        clientThread.setShutdown(true)
                    } catch (e: ClientException) {
                        Timber.w("Not able to find a valid host to connect to")
                        Timber.v(e.stackTraceToString())
                    }
                } else if (clientRequestedCommandRequest.command == ClientDefines.CLIENT_COMMAND_NOTIFY_PROPERTY_DATA) {
                    Timber.v("Received [CLIENT_COMMAND_NOTIFY_PROPERTY_DATA]")
                    try {
                        // Only the connector UUID property is stored. The other listed property
                        // types are logged and ignored, and no reply is sent for any of them.
                        val propertyType = clientRequestedCommandRequest.arg1
                        if (propertyType == ClientDefines.CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_CONNECTOR_UUID) {
                            Timber.v("Received [CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_CONNECTOR_UUID]")
                            // Written into the companion field, so every instance and any other
                            // reader sees the latest connector UUID.
                            connector_uuid = Conversion.toString(clientRequestedCommandRequest.payloadDataBytes)
                            Timber.v("connector_uuid [$connector_uuid]")
                        } else if (propertyType == ClientDefines.CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_ONLINE_SESSION_UUID) {
                            Timber.v("Received not implemented [CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_ONLINE_SESSION_UUID]")
                        } else if (propertyType == ClientDefines.CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_RFU_3) {
                            Timber.v("Received not implemented [CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_RFU_3]")
                        } else if (propertyType == ClientDefines.CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_RFU_4) {
                            Timber.v("Received not implemented [CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_RFU_4]")
                        } else if (propertyType == ClientDefines.CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_RFU_5) {
                            Timber.v("Received not implemented [CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_RFU_5]")
                        } else {
                            Timber.d("Received unknown client command arg1 [${clientRequestedCommandRequest.arg1}]")
                        }
                    } catch (e: ClientException) {
                        Timber.w("Something went wrong while getting the connector_uuid from the server")
                        Timber.v(e.stackTraceToString())
                    }
                } else {
                    Timber.d("Received unknown client command [$clientRequestedCommandRequest]")
                }

                // A fixed half-second pause after every handled request limits how fast requests
                // are processed.
                sleep(500)
            } catch (e: Exception) {
                // Any exception from a branch is turned into clientException here and the loop
                // carries on, so one bad request does not stop the worker.
                val message = this.toString() + ": Client command thread failed [" + e + "]"
                clientException = ClientException(message, ClientException.CCEX_ERROR_CODE_UNKOWN_EXCEPTION)
                sleep(500)
            }
        }

        // Reached only after stopThread has cleared isRunning and the current iteration has
        // finished.
        isFinished = true
    }

    /**
     * Gives 0 when the client thread is not alive, when no packet has arrived, or when the last
     * packet is not a notify packet. Otherwise it gives 60000 for the firmware-complete notify and
     * 2000 for every other notify.
     */
    val firmwareWaitTime: Int
        get() {
            var timeout = 0
            if (clientThread.isAlive) {
                val lastPacket = clientThread.lastPacketStringFromServer
                if (lastPacket != null) {
                    // The two characters at indices 1 and 2 of the packet string pick out its
                    // type. A string shorter than three characters would make substring throw.
                    if (lastPacket.substring(1, 3) == "07") {
                        // Notify packet
                        val packetBootloaderNotify = PacketNotify(lastPacket)
                        packetBootloaderNotify.toLog()
                        Timber.v("Notify command: [${packetBootloaderNotify.notifyCommand}]")
                        // Notify command 1 waits 60 seconds, any other notify command 2 seconds
                        timeout = if (packetBootloaderNotify.notifyCommand == ClientDefines.NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE) {
                            60000
                        } else {
                            2000
                        }
                    }
                }
            }
            return timeout
        }

    /**
     * Shared by every instance of the class. It stays an empty string until a connector UUID
     * property arrives.
     */
    companion object {
        @Volatile
        var connector_uuid: String = ""
    }

  /**
   * Only clears the flag. The thread leaves its loop once the current request, including any take
   * or sleep, has finished.
   */
  fun stopThread() {
    isRunning = false
  }
}
