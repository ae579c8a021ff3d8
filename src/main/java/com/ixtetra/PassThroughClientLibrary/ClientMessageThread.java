/*
 * Runs a consumer loop that takes packet strings from a shared queue and strips their first and
 * last characters. It splits the rest on '|' and hex-decodes the first field into a stream whose
 * first byte is the stream type. In a plaintext stream, client commands go to an optional request
 * queue set through setClientCommandRequestQueue, while DoIP commands are only parsed. Each
 * failure is recorded in the error string and client exception fields and the loop carries on; an
 * interrupt ends it. Responses to client commands go out through the transceive thread given at
 * construction.
 */
package com.ixtetra.PassThroughClientLibrary;

import java.io.IOException;

import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.LogOutput;
import nl.garlerio.Utils.ThreadSafeQueue;

public class ClientMessageThread extends Thread
{
    // Members
    private TransceiveThread m_to_connector_thread;
    private ThreadSafeQueue<String> m_queue;
    /**
     * Holds the most recent failure from run(); each new failure replaces the previous one and
     * nothing clears it.
     */
    private ClientException m_client_exception;
    private String m_error_string;
    private String m_description;
    /**
     * Null until setClientCommandRequestQueue is called; while null, received client commands are
     * logged and dropped.
     */
    private ThreadSafeQueue<ClientMessageClientCommand> m_client_command_request_queue;

    // Constructors
    public ClientMessageThread(ThreadSafeQueue<String> queue, TransceiveThread to_connector_thread) {
        m_to_connector_thread = to_connector_thread;
        m_queue = queue;
        m_description = "";
        m_client_command_request_queue = null;
    }

    // Setters & Getters
    public void setDescription(String description) {
        m_description = description;
    }
    public void setClientCommandRequestQueue(ThreadSafeQueue<ClientMessageClientCommand> queue) {
        m_client_command_request_queue = queue;
    }
    public ClientException getClientException() {
        return m_client_exception;
    }
    public String toString() {
        return m_description;
    }
    public String getErrorString() {
        return m_error_string;
    }

    /**
     * Overwrites whatever source and destination the command carried, so callers need not set them
     * before handing it over.
     */
    public void transmitClientCommandResponse(ClientMessageClientCommand cmcc) throws IOException {
        // Response goes from the client (13) to the server (2)
        cmcc.setSource(ClientDefines.ENTITY_CLIENT);
        cmcc.setDestination(ClientDefines.ENTITY_SERVER);

        m_to_connector_thread.transmitClientMessage(cmcc);
    }

    // The thread's main loop
    public void run() {
        LogOutput.debugln("[" + m_description + "] Starting to inspect client message packets...");
        while (!Thread.currentThread().isInterrupted()) {
            ClientMessageClientCommand cm;

            try {
                // Blocking wait for data on the ClientMessage Packet Queue
                String next_packet_string = m_queue.take();
                LogOutput.debugln("[" + m_description + "] received packet string [" + next_packet_string + "]");

                // Extract the stream (string) from the packet
                final String stream_string = next_packet_string.substring(1, next_packet_string.length() - 1);
                // The substring drops one character at each end, e.g. "<0A01|xy>" becomes
                // "0A01|xy" and splits into two fields; split drops trailing empty fields, so
                // "0A01|" yields one field and is rejected here.
                final String[] value_list = stream_string.split("\\|");
                if (value_list.length != 2)  throw new IOException("Packet stream does not contain SOC character");

                // Extract the stream based on the stream type
                byte[] stream_buffer = Conversion.fromHexString(value_list[0]);
                // An empty first field decodes to no bytes and is rejected before stream_buffer[0]
                // is read.
                if (stream_buffer.length < 1) throw new IOException("Packet stream does not contain stream type");

                // Switch on the stream type
                switch (stream_buffer[0]) {
                    case ClientDefines.STREAM_CLIENT_MESSAGE_PLAINTEXT:
                        // Copy the Client Message from the stream
                        byte[] message_buffer = Conversion.subByteArray(stream_buffer, 1);
                        switch (message_buffer[0]) {
                            case ClientDefines.CLIENT_MESSAGE_TYPE_DOIP_COMMAND:
                                // The DoIP command is parsed so that a malformed one is reported
                                // through the catch blocks below; the parsed object is not passed
                                // on.
                                LogOutput.debugln("[ClientMessageThread] CLIENT_MESSAGE_TYPE_DOIP_COMMAND received");

                                // Parse the message buffer and create a new ClientMessageDoipCommand object
                                new ClientMessageDoipCommand(message_buffer);
                                break;
                            case ClientDefines.CLIENT_MESSAGE_TYPE_CLIENT_COMMAND:
                                cm = new ClientMessageClientCommand(message_buffer);
                                LogOutput.debugln("[ClientMessageThread] Received client command [" + cm + "]");
                                if (null != m_client_command_request_queue) {
                                    // Put the object onto the queue
                                    m_client_command_request_queue.put(cm);
                                } else {
                                    LogOutput.debugln("[" + m_description + "] [ClientMessageThread] Skipping client command, no client command request queue is registered");
                                }
                                break;
                            default:
                                LogOutput.warningln("[" + m_description + "] Unknown client message type [" + message_buffer[0] + "] ");
                                break;
                        }
                        break;

                    default:
                        LogOutput.warningln("[" + m_description + "] Unknown stream type [" + stream_buffer[0] + "] ");
                }
            }
            catch(ClientMessageException cme) {
                // A parse failure replaces the stored error, and the loop then takes the next
                // packet, so one bad packet does not stop the thread.
                m_error_string = this.toString() + ": Parsing stream types failed [" + cme.toString() + "]";
                m_client_exception = new ClientException(m_error_string, ClientException.CEX_ERROR_CODE_UNKOWN_EXCEPTION);
            }
            catch (InterruptedException ie) {
                // Interruption of the blocking take() lands here and is recorded with the
                // interrupted exception code.
                m_error_string = this.toString() + ": Failed to inspect client message packets [" + ie.toString() + "]";
                m_client_exception = new ClientException(m_error_string, ClientException.CEX_ERROR_CODE_INTERRUPTED_EXCEPTION);
                // Restored, so the loop ends as the interrupt asks.
                Thread.currentThread().interrupt();
            }
            catch (IOException ioe) {
                m_error_string = this.toString() + ": Failed to inspect client message packets [" + ioe.toString() + "]";
                m_client_exception = new ClientException(m_error_string, ClientException.CEX_ERROR_CODE_IO_EXCEPTION);
            }
            catch (Exception e) {
                // Catches everything else, such as a packet string under two characters, which
                // substring cannot trim.
                m_error_string = this.toString() + ": Failed to inspect client message packets [" + e.toString() + "]";
                m_client_exception = new ClientException(m_error_string, ClientException.CEX_ERROR_CODE_UNKOWN_EXCEPTION);
            }

        }
    }
}
