package com.ixtetra.PassThroughClientLibrary;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.garlerio.Utils.FileTools;
import nl.garlerio.Utils.LogOutput;
import nl.garlerio.Utils.ThreadSafeList;
import nl.garlerio.Utils.ThreadSafeMap;
import nl.garlerio.Utils.ThreadSafeQueue;

/**
 * Takes client command requests from the ClientThread's queue one at a time and handles each by
 * command number. It runs until interrupted or until an exception escapes a case, and then sets
 * the finished flag.
 */
public class ClientCommandThread extends Thread
{
    private ClientException m_client_exception;
    private String m_error_string;
    /**
     * This is volatile so that a thread polling isFinished() sees the value written at the end of
     * run().
     */
    private volatile boolean m_finished = false;


    public boolean isFinished ( )
    {
        return m_finished;
    }


    public String getErrorString ( )
    {
        return m_error_string;
    }


    public ClientException getClientException ( )
    {
        return m_client_exception;
    }


    private ClientThread m_client_thread = null;
    private ThreadSafeQueue < ClientMessageClientCommand > m_client_command_request_queue = null;
    /**
     * Each redirect command (case 8) replaces this with a manager built from that command's
     * payload.
     */
    private PassThroughServerInstanceManager m_pass_through_server_instance_manager = new PassThroughServerInstanceManager ( );

    // static, shared across all instances and created once
    public static ThreadSafeMap < Integer , ClientRedirectDataTransferObject > connector_redirect_map = new ThreadSafeMap < Integer , ClientRedirectDataTransferObject > ( );


    public ClientCommandThread ( )
    {
        super ( );
    }


    /**
     * client_thread must be non-null, and its request queue is captured once here.
     */
    public ClientCommandThread ( ClientThread client_thread )
    {
        this ( );

        m_client_thread = client_thread;
        m_client_command_request_queue = m_client_thread.getClientCommandRequestQueue ( );
    }


    public void run ( )
    {
        while ( !Thread.currentThread ( ).isInterrupted ( ) )
        {
            try
            {
                // take AWAITS until there is an element available to take, so if there
                // is no command available, no cpu cycles are wasted ...
                ClientMessageClientCommand client_message_client_command = m_client_command_request_queue.take ( );

                LogOutput.verboseln ( "Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "Received client command request [" + client_message_client_command + "]" );

                switch ( client_message_client_command.getCommand ( ) )
                {
                    case ClientDefines.CLIENT_COMMAND_GET_VERSION_INFO:
                        try
                        {
                                // Any failure here is logged and no response is sent. That covers
                                // a missing file, a missing "version" key, a non-string value, or
                                // a number too large for an int.
                                String raw_json = FileTools . loadFromTextFile ( "version.json" );
                                LogOutput.debugln ( "raw JSON: " + Json.parse ( raw_json ) );
                                String version_string = Json.parse ( raw_json ).asObject ( ).get ( "version" ).asString ( );

                                Pattern pattern = Pattern . compile ( "(.*?)([0-9]\\d*)\\.(\\d+)\\.(\\d+)" );
                                Matcher matcher = pattern . matcher ( version_string );

                                // Without a match all three stay 0 and version 0.0.0 is still
                                // sent.
                                int version_major = 0; // [major].minor.patch major=0
                                int version_minor = 0; // major.[minor].patch minor=0
                                int version_patch = 0; // major.minor.[patch] patch=0

                                if ( matcher . matches ( ) )
                                {
                                    LogOutput . verboseln ( "version found in version.json: " + matcher . group ( 0 ) );

                                    // first group matches any prefix, which is ignored
                                    // index is 1-based !!!
                                    version_major = Integer . parseInt ( matcher . group ( 2 ) );
                                    version_minor = Integer . parseInt ( matcher . group ( 3 ) );
                                    version_patch = Integer . parseInt ( matcher . group ( 4 ) );

                                    LogOutput . debugln ( "major [" + version_major + "] minor [" + version_minor + "] patch [" + version_patch + "]" );
                                }

                                ClientVersionInfo version_info = new ClientVersionInfo ( ClientDefines.CLIENT_TYPE_JAVA , version_major /* [major].minor.patch */ , version_minor /* major.[minor].patch */ , version_patch /* major.minor.[patch] */ );
                                // The response carries the same command number as the request.
                                ClientMessageClientCommand client_command_response = new ClientMessageClientCommand ( ClientDefines.CLIENT_COMMAND_GET_VERSION_INFO , version_info . getBytes ( ) );

                                LogOutput . verboseln ( "Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "transmitting client_command_response [" + client_command_response + "]" );

                                m_client_thread . transmitClientCommandResponse ( client_command_response );
                        }
                        catch ( Exception e )
                        {
                            LogOutput . warningln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "parsing CLIENT_COMMAND_GET_VERSION_INFO failed: [" + e . toString ( ) + "]" );
                            // The stack trace is printed only at the debug output level or higher.
                            if ( LogOutput . getOutputLevel ( ) >= LogOutput.LOG_OUTPUT_LEVEL_DEBUG )
                            {
                                e . printStackTrace ( );
                            }
                        }
                        break;


                    case ClientDefines.CLIENT_COMMAND_GET_NETWORK_INFO:
                        // This case has no inner try. An exception from listing interfaces or
                        // building the response reaches the outer catch and ends this thread.
                        Enumeration < NetworkInterface > network_interfaces = NetworkInterface . getNetworkInterfaces ( );
                        ClientNetworkInfo client_network_info = new ClientNetworkInfo ( network_interfaces );
                        ClientMessageClientCommand network_info_response = new ClientMessageClientCommand ( ClientDefines.CLIENT_COMMAND_GET_NETWORK_INFO , client_network_info . getBytes ( ) );

                        m_client_thread . transmitClientCommandResponse ( network_info_response );

                        LogOutput . verboseln ( "Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "transmit client command response " + network_info_response . toString ( ) );
                        break;


                    case ClientDefines.CLIENT_COMMAND_REDIRECT_CLIENT:
                        LogOutput . verboseln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "command: CLIENT_COMMAND_REDIRECT_CLIENT " );
                        // This sits outside the inner try, so anything this constructor throws
                        // ends the thread. It is built before the lookup, so the catch below
                        // reports failures from this payload's manager.
                        m_pass_through_server_instance_manager = new PassThroughServerInstanceManager ( client_message_client_command . getPayloadDataBytes ( ) );
                        try
                        {
                            PassThroughServerInstanceAddress fastest_passthrough_server_instance_address = m_pass_through_server_instance_manager . getFastestPassThroughServerInstanceAddress ( );
                            ThreadSafeList < PassThroughServerInstanceAddress > failed_passthrough_server_instance_addressList = m_pass_through_server_instance_manager . getFailedPassThroughServerInstanceAddresses ( );
                            ClientRedirectDataTransferObject redirect_data_transfer_object = new ClientRedirectDataTransferObject ( ClientDefines.CLIENT_REDIRECT_STATE_READY_TO_GO , fastest_passthrough_server_instance_address , failed_passthrough_server_instance_addressList );
                            connector_redirect_map . put ( m_client_thread.getConnectorIdentifier ( ) , redirect_data_transfer_object );
                            LogOutput . println ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "Redirect received" );
                        }
                        catch ( ClientException e )
                        {
                            LogOutput . warningln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "Not able to find a valid host to connect to" , e );
                            ClientRedirectDataTransferObject redirect_data_transfer_object = new ClientRedirectDataTransferObject ( ClientDefines.CLIENT_REDIRECT_STATE_NO_AVAILABLE_SERVERS , m_pass_through_server_instance_manager . getFailedPassThroughServerInstanceAddresses ( ) );
                            connector_redirect_map . put ( m_client_thread.getConnectorIdentifier ( ) , redirect_data_transfer_object );
                        }
                        LogOutput . verboseln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "]: shutdown" );
                        // Shutdown is requested whether or not a host was found.
                        m_client_thread.setShutdown ( true );
                        break;


                    case ClientDefines.CLIENT_COMMAND_REDIRECT_SET_ERROR_STATE:
                        LogOutput . verboseln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "command: CLIENT_COMMAND_REDIRECT_SET_ERROR_STATE" );
                        // Uses the entry stored earlier for this connector by a redirect (case 8),
                        // or a new one without a redirect.
                        ClientRedirectDataTransferObject redirect_data_transfer_object = connector_redirect_map.get(m_client_thread.getConnectorIdentifier());
                        if ( redirect_data_transfer_object == null ) redirect_data_transfer_object = new ClientRedirectDataTransferObject ( );
                        switch(client_message_client_command.getArg1()) {
                            case ClientDefines.CLIENT_REDIRECT_ERROR_STATE_FATAL: {
                                redirect_data_transfer_object . setState ( ClientDefines.CLIENT_REDIRECT_STATE_FATAL );
                                break;
                            }
                            case ClientDefines.CLIENT_REDIRECT_ERROR_STATE_PT_SCALING_PTSERVERS_NOT_AVAILABLE: {
                                redirect_data_transfer_object . setState ( ClientDefines.CLIENT_REDIRECT_STATE_NO_AVAILABLE_SERVERS );
                                // This blocks the thread for 60 s, and queued commands wait
                                // meanwhile. An interrupt here goes to the outer catch, which ends
                                // the loop before shutdown is requested.
                                Thread.sleep(60000);
                                break;
                            }
                            // Any other argument gets the fatal state, as the fatal error state does.
                            default: {
                                redirect_data_transfer_object . setState ( ClientDefines.CLIENT_REDIRECT_STATE_FATAL );
                            }
                        }
                        connector_redirect_map . put ( m_client_thread.getConnectorIdentifier ( ) , redirect_data_transfer_object );
                        LogOutput . verboseln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "]: shutdown" );
                        m_client_thread.setShutdown ( true );
                        break;

                    case ClientDefines.CLIENT_COMMAND_REDIRECT_CLIENT_FAILURES:
                        LogOutput . verboseln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "command: CLIENT_COMMAND_GET_CLIENT_FAILURES " );
                        // Without an entry nothing is sent, and neither clearing nor the shutdown
                        // check runs.
                        if ( connector_redirect_map . containsKey ( m_client_thread.getConnectorIdentifier ( ) ) )
                        {
                            // The response is built before the failures are cleared, so each
                            // recorded failure is sent once.
                            ClientMessageClientCommand client_command_response = new ClientMessageClientCommand ( ClientDefines.CLIENT_COMMAND_REDIRECT_CLIENT_FAILURES , connector_redirect_map . get ( m_client_thread.getConnectorIdentifier ( ) ) . getBytes ( ) );
                            LogOutput . verboseln ( "Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "transmitting client_command_response [" + client_command_response + "]" );
                            m_client_thread . transmitClientCommandResponse ( client_command_response );
                        }
                        else
                        {
                            LogOutput . verboseln ( "Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "has no ClientRedirectDataTransferObject in shared connector_redirect_map" );
                            break;
                        }
                        // Clear the failure list once it has been transmitted
                        redirect_data_transfer_object = connector_redirect_map.get(m_client_thread.getConnectorIdentifier());
                        redirect_data_transfer_object . clearRedirectFailures ( );
                        connector_redirect_map . put ( m_client_thread.getConnectorIdentifier ( ) , redirect_data_transfer_object );
                        LogOutput . verboseln ( "current state: " + redirect_data_transfer_object.getStateAsString() );

                        // READY_TO_GO is the state the redirect case stores when a fastest address was found.
                        if ( redirect_data_transfer_object . getState ( ) == ClientDefines.CLIENT_REDIRECT_STATE_READY_TO_GO )
                        {
                            LogOutput . verboseln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "]: shutdown" );
                            m_client_thread . setShutdown ( true );
                        }
                    break;

                    case ClientDefines.CLIENT_COMMAND_REDIRECT_UPDATE_DEFAULT_PTG:
                        LogOutput . verboseln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "command: CLIENT_COMMAND_REDIRECT_UPDATE_DEFAULT_PTG " );
                        try
                        {
                            PassThroughServerInstanceAddress incoming_ptsia = new PassThroughServerInstanceAddress ( client_message_client_command.getPayloadDataBytes ( ) );
                            LogOutput . debugln ( "incoming ptsia: " + incoming_ptsia . toString ( ) );

                            // getPort returns a short, so it is widened unsigned: (short) -1
                            // becomes 65535 and 8080 stays 8080.
                            JsonObject o = new JsonObject ().add ( "host" , incoming_ptsia.getIpAddressV4AsString ( ) ).add ( "port" , Short.toUnsignedInt ( incoming_ptsia . getPort ( ) ) );
                            // The file is overwritten with only host and port. If the read-back on
                            // the next line fails, the file stays written but shutdown is not
                            // requested.
                            FileTools . saveToTextFile ( ClientDefines.CLIENT_CONFIG , o . toString ( ) );
                            LogOutput . debugln ( "raw JSON: " + Json.parse ( FileTools . loadFromTextFile ( ClientDefines.CLIENT_CONFIG ) ) );

                            m_client_thread.setShutdown ( true );
                        }
                        catch ( Exception e )
                        {
                            LogOutput . warningln ( "[ClientCommandThread]: Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "parsing CLIENT_COMMAND_REDIRECT_UPDATE_DEFAULT_PTG failed: [" + e . toString ( ) + "]" );
                            if ( LogOutput . getOutputLevel ( ) >= LogOutput.LOG_OUTPUT_LEVEL_DEBUG )
                            {
                                e . printStackTrace ( );
                            }
                        }

                    break;


                    default:
                        // The command is only logged, and the loop carries on with the next
                        // request.
                        LogOutput . warningln ( "Connector [" + m_client_thread.getConnectorIdentifier ( ) + "] " + "Received unknown client command [" + client_message_client_command + "]" );
                        break;
                }
            }
            catch ( Exception e )
            {
                // Any exception not handled inside a case ends the thread. Its text and its error code
                // are kept for the getters.
                m_error_string = "[ClientCommandThread]: Client command thread failed [" + e . toString ( ) + "]";
                m_client_exception = new ClientException ( m_error_string , ClientException.CCEX_ERROR_CODE_UNKOWN_EXCEPTION );

                LogOutput . verboseln ( m_error_string );

                break;
            }
        }

        LogOutput . verboseln ( "[ClientCommandThread] finished" );

        // This is written last so that the error fields set before it are visible to a thread that
        // has seen isFinished() return true.
        m_finished = true;
    }
}
