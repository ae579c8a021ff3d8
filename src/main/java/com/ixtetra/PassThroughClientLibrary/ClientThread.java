package com.ixtetra.PassThroughClientLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;

import nl.garlerio.Communication.InputOutputStream;
import nl.garlerio.Communication.InputOutputStreamException;
import nl.garlerio.Communication.InputOutputStreamSocket;
import nl.garlerio.Communication.InputOutputStreamSocketException;
import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.LogOutput;
import nl.garlerio.Utils.ThreadSafeQueue;

/**
 * Bridges a connector stream and a TCP socket in both directions. Construct with the connector
 * stream, call connect(), read the connector identifier, then start(). The outcome is reported
 * through isFinished(), getClientException() and getErrorString().
 */
public class ClientThread extends Thread
{
    /**
     * Transceive thread from the connector to the local socket connection
     */
    private TransceiveThread m_connector_to_socket;

    /**
     * Transceive thread from the socket to the connector
     */
    private TransceiveThread m_socket_to_connector;

    /**
     * Client message thread
     */
    private ClientMessageThread m_client_message_thread;

    /**
     * Input/Output stream for the connector
     */
    private InputOutputStream m_iostream_connector;

    /**
     * Input/Output stream for the socket
     */
    private InputOutputStream m_iostream_socket;

    /**
     * Client type
     */
    private byte m_client_type;

    /**
     * Error string
     */
    private volatile String m_error_string;

    /**
     * Shutdown indication
     */
    private volatile boolean m_shutdown;

    /**
     * Description
     */
    private String m_description;

    /**
     * Debug setting
     */
    private boolean m_debug;

    /**
     * Connector identifier
     */
    private int m_connector_id;

    /**
     * Thread has finished indication
     */
    private volatile boolean m_finished;

    /**
     * Store client exceptions
     */
    private ClientException m_client_exception;

    /**
     * Client message queue
     */
    private ThreadSafeQueue<String> m_client_message_queue;

    /**
     * Client command request queue (temp storing the client command request messages)
     */
    private ThreadSafeQueue<ClientMessageClientCommand> m_client_command_request_queue;

    /**
     * Finish client library
     */
    private void finish()
    {
        // Perform a reboot of the connector
        try {this.rebootConnector();} catch (IOException e) {}

        // The reboot is sent first, while the connector stream is still open. Its IOException is
        // ignored so cleanup always continues. Threads are interrupted before their streams are
        // closed.
        LogOutput.debugln(this.toString() + ": Terminating transceiving threads");
        if (m_connector_to_socket != null) m_connector_to_socket.interrupt();
        if (m_socket_to_connector != null) m_socket_to_connector.interrupt();
        LogOutput.debugln(this.toString() + ": Terminating client message thread");
        if (m_client_message_thread != null) m_client_message_thread.interrupt();

        LogOutput.debugln(this.toString() + ": Clear the client message queue");
        // Messages still queued are discarded, not delivered.
        m_client_message_queue.clear();

        LogOutput.debugln(this.toString() + ": Disconnecting all communication channels");
        // Each close has its own try, so a failure closing the socket does not stop the connector
        // stream from being closed.
        try {if (m_iostream_socket != null) m_iostream_socket.close();} catch (Exception ex) {LogOutput.warningln(this.toString() + ": Problems cleaning up network socket connection", ex);}
        try {if (m_iostream_connector != null) m_iostream_connector.close();} catch (Exception ex) {LogOutput.warningln(this.toString() + ": Problems cleaning up connector serial port", ex);}

        LogOutput.debugln(this.toString() + ": Finished cleaning up client library");
        // Set last, so isFinished() returns true only after all cleanup above has run. The field
        // is volatile so other threads see the change.
        m_finished = true;
    }

    /**
     * Constructor
     */
    public ClientThread()
    {
        LogOutput.debugln("Initializing client, configuring settings");

        // -1 means the connector identifier has not been read yet. getConnectorIdentifier() uses
        // this as its cache marker.
        m_client_type = ClientDefines.CLIENT_TYPE_UNDEFINED;
        m_connector_to_socket = null;
        m_socket_to_connector = null;
        m_iostream_socket = null;
        // An empty error string means no error has been recorded.
        m_error_string = "";
        m_shutdown = false;
        m_description = "";
        m_debug = false;
        m_connector_id = -1;
        m_finished = false;
        m_client_exception = null;

        m_client_message_queue = new ThreadSafeQueue<>();
        m_client_command_request_queue = new ThreadSafeQueue<>();
    }

    /**
     * Constructor with input/output stream
     *
     * @param io Input/Output stream
     * @throws Exception Exception
     */
    public ClientThread(InputOutputStream io) throws Exception
    {
        this();
        // The connector stream is stored as given. connect() must also be called before start(),
        // because run dereferences the socket stream.
        m_iostream_connector = io;
    }

    /**
     * Constructor with input/output stream
     *
     * @param in InputStream to connect to
     * @param out OutputStream to connect to
     * @throws Exception Exception
     */
    public ClientThread(InputStream in, OutputStream out) throws Exception
    {
        this(new InputOutputStream(in, out));
    }

    /**
     * Connect to target host
     *
     * @param host Host to connect to
     * @param port Port to connections
     * @throws ClientException When the connection could not be made
     */
    public void connect(String host, int port) throws ClientException
    {
        try
        {
            LogOutput.debugln("[" + this.toString() + "]: Connecting to [" + host + ":" + Integer.toUnsignedString(port) + "]");

            // Any failure here, including an unknown host or a refused connection, is reported as
            // code 1001.
            m_iostream_socket = new InputOutputStreamSocket(new Socket(host, port));

            LogOutput.println("Bridging communication between connector [" + this.toString() + "] and [" + m_iostream_socket.toString() + "]");
        }
        catch (Exception ex)
        {
            throw new ClientException("Could not connect connector [" + this.toString() + "] to [" + host + ":" + Integer.toUnsignedString(port) + "]", ex, ClientException.CEX_ERROR_CODE_CANNOT_CONNECT);
        }
    }

    /**
     * Returns the client exception that occurred. This is null when no exception occurred.
     *
     * @return Client exception
     */
    public ClientException getClientException()
    {
        return m_client_exception;
    }

    /**
     * Get finished state of client library
     * @return Finished indication
     */
    public boolean isFinished()
    {
        return m_finished;
    }

    /**
     * Enable debug
     *
     * @param debug Debug mode state
     */
    public void setDebug(boolean debug)
    {
        m_debug = debug;
    }

    /**
     * Set the client type
     *
     * @param client_type Client type
     */
    public void setClientType(byte client_type)
    {
        m_client_type = client_type;
    }

    /**
     * Set object description
     *
     * @param description Object description
     */
    public void setDescription(String description)
    {
        m_description = description;
    }

    /**
     * Shutdown
     *
     * @param shutdown Shutdown indication
     */
    public void setShutdown(boolean shutdown)
    {
        m_shutdown = shutdown;
    }

    /**
     * Get description of client
     *
     * @return Client description
     */
    @Override
    public String toString()
    {
        return m_description;
    }

    /**
     * Get error string
     *
     * @return Error string
     */
    public String getErrorString()
    {
        return m_error_string;
    }

    /**
     * Send authentication message
     *
     * @throws IOException IOException
     */
    public void sendAuthenticationMessage() throws IOException
    {
        // Fixed ASCII request frame. Its reply is collected separately by
        // getAuthenticationResponse().
        m_iostream_connector.getOutputStream().write("<050100000000000000000000000000000000|39>".getBytes(Charset.forName("US-ASCII")));
    }

    /**
     * Reboot connector
     * This function does not wait until the connector has rebooted
     *
     * @throws IOException IO Exception
     *
     */
    public void rebootConnector() throws IOException
    {
        // Three frames go out in one write, and the method returns right away without reading any
        // reply.
        m_iostream_connector.getOutputStream().write("<01020400000000000000|38><01020401000000050C00010000000200000000000000|9C><01020402000000050C00040000000100000000000000|99>".getBytes(Charset.forName("US-ASCII")));
    }

    /**
     * Get authentication response
     *
     * @return Authentication response
     * @throws IOException IOException
     * @throws InputOutputStreamException InputOutputStreamException
     */
    public byte[] getAuthenticationResponse() throws IOException, InputOutputStreamException
    {
        byte[] response;

        InputStream in = m_iostream_connector.getInputStream();

        // Everything depends on available(). The whole reply must already be buffered when this
        // runs, or it is treated as missing or incomplete.
        int bytes_available = in.available();

        if (bytes_available == 0)
        {
            throw new InputOutputStreamException("No response from connector");
        }
        // On a wrong length, the bytes that arrived are drained and logged before failing, so they
        // are not left in the stream for a later read.
        if (bytes_available != 49)
        {
            byte[] buffer = new byte[bytes_available];
            in.read(buffer);
            LogOutput.debugln("Received bytes [" + Conversion.toString(buffer) + "]");
            throw new InputOutputStreamException("Received [" + bytes_available + "] bytes, but expected [49]");
        }

        response = new byte[49];
        in.read(response);

        return response;
    }

    /**
     * Get the connector identifier. The identifier is read once and cached afterwards.
     *
     * @return Connector identifier
     */
    public int getConnectorIdentifier() throws IOException, InputOutputStreamException, InterruptedException
    {
        // Return connector already when successfully read ..
        if (m_connector_id != -1) return m_connector_id;

        // Are we not running yet?
        if (this.isAlive()) throw new IOException("Can not retrieve connector identifier after starting the Client Thread");

        // Request authentication
        this.sendAuthenticationMessage();

        // The reply is read without blocking, using available(), so the connector gets 100 ms to
        // send all 49 bytes first.
        Thread.sleep(100);

        byte[] response = getAuthenticationResponse();

        // The identifier is hex encoded in bytes 5 to 12 of the response
        String connector_identifier;

        // Bytes 5 to 12 are eight ASCII hex digits, parsed in base 16. For example, "0000002A"
        // gives 42. Values above 7FFFFFFF make parseInt throw NumberFormatException.
        connector_identifier = new String(Arrays.copyOfRange(response, 5, 5 + 8));

        // The value is cached only after a successful parse. A failed read leaves -1 in place, so
        // the next call sends the request again.
        m_connector_id = Integer.parseInt(connector_identifier, 16);

        return m_connector_id;
    }

    /**
     * Get last packet string from the connector
     *
     * @return Last packet string from connector
     */
    public String getLastPacketStringFromConnector()
    {
        // Valid only after run has created the transceive threads; the field is null before that.
        return m_connector_to_socket.getPacketString();
    }

    /**
     * Get last packet string from the server
     *
     * @return Last packet string from server
     */
    public String getLastPacketStringFromServer()
    {
        // Valid only after run has created the transceive threads; the field is null before that.
        return m_socket_to_connector.getPacketString();
    }


    /**
     * Main run of the client thread
     * <p>
     * - Authenticate
     * - Start TransceiveThreads for each stream
     * - Wait until finished, shut down or failed
     * - Wait 3 seconds before cleaning up
     *
     */
    @Override
    public void run()
    {
        try
        {
            // The identifier must already be cached before start(). Inside run isAlive() is true,
            // so an uncached read throws IOException, and the outer catch ends the run with code
            // 1.
            LogOutput.println("Successful connected connector [" + this.getConnectorIdentifier() + "]");

            // Each direction gets its own thread: connector input to socket output, and socket
            // input to connector output.
            m_connector_to_socket = new TransceiveThread(m_iostream_connector.getInputStream(), m_iostream_socket.getOutputStream());
            m_socket_to_connector = new TransceiveThread(m_iostream_socket.getInputStream(), m_iostream_connector.getOutputStream());
            // The client message thread is given the server-to-usb thread, which it uses to send
            // toward the connector.
            m_client_message_thread = new ClientMessageThread(m_client_message_queue, m_socket_to_connector);

            // Configure transceive threads
            m_connector_to_socket.setDescription(this.toString() + ": usb -> server");
            m_socket_to_connector.setDescription(this.toString() + ": server -> usb");
            m_client_message_thread.setDescription(this.toString() + ": clientmessage");

            m_connector_to_socket.setDebug(m_debug);
            m_socket_to_connector.setDebug(m_debug);

            m_connector_to_socket.setClientType(m_client_type);
            m_socket_to_connector.setClientType(m_client_type);

            m_connector_to_socket.setClientMessageQueue(m_client_message_queue);

            m_client_message_thread.setClientCommandRequestQueue(m_client_command_request_queue);

            // Start transceive threads
            m_connector_to_socket.start();
            m_socket_to_connector.start();
            m_client_message_thread.start();

            // Polls every 500 ms. Checks run in a fixed order: the usb-to-server thread, then the
            // server-to-usb thread, then the client message thread. Only the first failure found
            // is recorded.
            while (true)
            {
                try
                {
                    // Interrupt current program ?
                    if (Thread.currentThread().isInterrupted() || m_shutdown)
                    {
                        // A shutdown or interrupt ends the loop with m_client_exception left null.
                        // Callers use this to tell a requested stop from a failure.
                        break;
                    }

                    // Get exceptions within the threads
                    if (m_connector_to_socket.getIOException() != null)
                    {
                        // Socket-side failures are reported as 1005, and connector-side failures
                        // as 1002.
                        if (m_connector_to_socket.getIOException() instanceof InputOutputStreamSocketException)
                        {
                            throw new ClientException("Connector  [" + m_iostream_socket.toString() + "] closed unexpectably [" + m_connector_to_socket.getIOException() + "]", ClientException.CEX_ERROR_CODE_IO_SOCKET_EXCEPTION);
                        }
                        else
                        {
                            throw new ClientException("Connector  [" + m_iostream_connector.toString() + "] closed unexpectably [" + m_connector_to_socket.getIOException() + "]", ClientException.CEX_ERROR_CODE_IO_EXCEPTION);
                        }
                    }
                    else if (m_socket_to_connector.getIOException() != null)
                    {
                        if (m_socket_to_connector.getIOException() instanceof InputOutputStreamSocketException)
                        {
                            throw new ClientException("Socket  [" + m_iostream_socket.toString() + "] closed unexpectably [" + m_socket_to_connector.getIOException() + "]", ClientException.CEX_ERROR_CODE_IO_SOCKET_EXCEPTION);
                        }
                        else
                        {
                            throw new ClientException("Socket  [" + m_iostream_connector.toString() + "] closed unexpectably [" + m_socket_to_connector.getIOException() + "]", ClientException.CEX_ERROR_CODE_IO_EXCEPTION);
                        }
                    }
                    else if (m_client_message_thread.getClientException() != null)
                    {
                        throw new ClientException(m_client_message_thread.getClientException());
                    }

                    // No exceptions, continue looping
                    Thread.sleep(500);
                }
                catch (ClientException ex)
                {
                    m_error_string = this.toString() + ": Client Exception occured [" + ex.toString() + "]";
                    m_client_exception = ex;
                    break;
                }
                catch (InterruptedException ex)
                {
                    // Code 1003. Catching the exception clears this thread's interrupt flag.
                    m_error_string = this.toString() + ": Transceive thread was interrupted";
                    m_client_exception = new ClientException(m_error_string, ClientException.CEX_ERROR_CODE_INTERRUPTED_EXCEPTION);
                    break;
                }
                catch (Exception e)
                {
                    m_error_string = this.toString() + ": Transceiving failed unexpectably [" + e.toString() + "]";
                    // Code 1004 covers any other exception thrown inside the polling loop.
                    m_client_exception = new ClientException(m_error_string, ClientException.CEX_ERROR_CODE_UNKOWN_EXCEPTION);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // Code 1 means setup failed before or while the threads were being created.
            ex.printStackTrace();
            m_error_string = this.toString() + ": Client library thread failed [" + ex.toString() + "]";
            m_client_exception = new ClientException(m_error_string, ClientException.CEX_ERROR_CODE_CLIENT_LIBRARY_FAILED);
        }

        // Wait another 3 seconds before cleaning up
        try
        {
            // Cleanup still runs if this sleep is interrupted; the interruption is only printed.
            Thread.sleep(3000);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Disconnect communication channels
        finish();

        LogOutput.println("Disconnected connector [" + this.toString() + "]");
    }

    /**
     * Get client command request queue
     * @return Client command request queue
     */
    public ThreadSafeQueue<ClientMessageClientCommand> getClientCommandRequestQueue()
    {
        return m_client_command_request_queue;
    }

    /**
     * Transmit Client Command Message Response
     * @param client_command_request Client command request message
     * @throws IOException Exception during sending client command response message
     */
    public void transmitClientCommandResponse(ClientMessageClientCommand client_command_request) throws IOException
    {
        // The thread exists only after run has reached its setup, so responses cannot be sent
        // before that.
        if (m_client_message_thread == null) throw new IOException("Client message thread is not (yet) initialized");
        m_client_message_thread.transmitClientCommandResponse(client_command_request);
    }
}
