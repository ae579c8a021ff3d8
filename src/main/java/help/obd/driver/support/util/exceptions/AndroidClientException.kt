/*
 * Adds an integer error code, an optional cause and optional caller text to the client library's
 * exception, and the caller's text replaces the inherited message.
 */
package help.obd.driver.support.util.exceptions

import com.ixtetra.PassThroughClientLibrary.ClientException

class AndroidClientException @JvmOverloads constructor(
    errorCode: Int,
    ex: Exception? = null,
    val customMessage: String? = null
) : ClientException(ex, errorCode) {
    /**
     * Returns customMessage alone, so without custom text the message is null even when a cause
     * was passed.
     */
    override val message: String?
        get() = customMessage

    companion object {
        const val ANDROID_ERROR_PORT_SCAN_SERVER_DOWN = 10000
        const val ANDROID_ERROR_WEB_SOCKET_PORT_BLOCKED = 10001
        const val ANDROID_ERROR_PT_SERVER_PORT_BLOCKED = 10002
        const val ANDROID_ERROR_WIFI_CONNECTION_LOST = 10003
        const val ANDROID_ERROR_INTERNET_CONNECTION_LOST = 10004
    }
}
