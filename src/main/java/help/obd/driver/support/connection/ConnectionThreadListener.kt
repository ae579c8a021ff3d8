package help.obd.driver.support.connection

import com.ixtetra.PassThroughClientLibrary.ClientException

/**
 * ServerConnectionThread calls these from its own worker thread, inside run().
 */
interface ConnectionThreadListener {

    /**
     * @param url the url that is ready to be opened
     */
    fun onUrlReady(url: String)

    /**
     * the server is inactive for too long and needs to be stopped
     */
    fun shutdown()

    fun clearErrorState()

    fun onClientException(e: ClientException)
}
