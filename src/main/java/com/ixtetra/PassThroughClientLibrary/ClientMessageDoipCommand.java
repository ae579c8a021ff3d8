/*
 * Wraps a DoipServiceCommand as a client message of the DoIP command type. One constructor builds
 * the payload and addressing from a given command, and another takes received bytes and keeps only
 * the payload. getDoipServiceCommand then parses that payload into a command on its first call and
 * caches it.
 */
package com.ixtetra.PassThroughClientLibrary;

import com.ixtetra.PassThroughDoipLibrary.DoipException;
import com.ixtetra.PassThroughDoipLibrary.DoipServiceCommand;

public class ClientMessageDoipCommand extends ClientMessage
{
    // Members
    private DoipServiceCommand m_doip_service_command;

    public ClientMessageDoipCommand() {
        super(ClientDefines.CLIENT_MESSAGE_TYPE_DOIP_COMMAND);
        m_doip_service_command = null;
    }

    /**
     * The command field is left null here, so the first getDoipServiceCommand call parses it from
     * the payload; the message type byte is checked against the DoIP command type.
     */
    public ClientMessageDoipCommand(byte[] bytes) throws ClientMessageException {
        super(bytes);
        validateClientMessageType(ClientDefines.CLIENT_MESSAGE_TYPE_DOIP_COMMAND);
    }

    public ClientMessageDoipCommand(DoipServiceCommand dsc) {
        super(ClientDefines.CLIENT_MESSAGE_TYPE_DOIP_COMMAND);
        m_doip_service_command = dsc;

        this.setPayloadDataBytes(dsc.getBytes());

        // A zero source or destination in the command leaves the message's own addressing
        // untouched, so only nonzero values override it.
        if (dsc.getSource() != 0) {
            this.setSource(dsc.getSource());
        }
        if (dsc.getDestination() != 0) {
            this.setDestination(dsc.getDestination());
        }
    }

    public DoipServiceCommand getDoipServiceCommand() throws DoipException {
        if (null == m_doip_service_command) {
            m_doip_service_command = new DoipServiceCommand(this.getPayloadDataBytes());
        }
        return m_doip_service_command;
    }
}
