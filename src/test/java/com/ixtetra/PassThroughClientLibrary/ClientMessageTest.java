package com.ixtetra.PassThroughClientLibrary;

import com.ixtetra.PassThroughDoipLibrary.DoipException;
import com.ixtetra.PassThroughDoipLibrary.DoipServiceCommand;

import org.junit.Test;

import nl.garlerio.Utils.Conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ClientMessageTest
{
    /** Source 11, destination 12, DoIP version 2 / FD, type 0x8001, 4 payload bytes. */
    private static final byte[] DOIP = Conversion.fromHexString("0B0C02FD8001000000040E0080AA");

    @Test
    public void clientCommandRoundTripsThroughBytes() throws Exception
    {
        ClientMessageClientCommand command = new ClientMessageClientCommand(17, "uuid".getBytes());
        command.setArg1(1);
        command.setArg6(40000);

        ClientMessage parsed = ClientMessage.fromBytes(command.getBytes());

        assertTrue(parsed instanceof ClientMessageClientCommand);
        assertEquals(ClientDefines.ENTITY_SERVER, parsed.getSource());
        assertEquals(ClientDefines.ENTITY_CLIENT, parsed.getDestination());
        assertEquals(17, parsed.getCommand());
        assertEquals(1, parsed.getArg1());
        assertEquals((short) 40000, parsed.getArg6());
        assertArrayEquals("uuid".getBytes(), parsed.getPayloadDataBytes());
        assertEquals(command.toString(), ClientMessage.fromHexString(Conversion.toHexString(command.getBytes())).toString());
    }

    @Test
    public void otherTypesParseAsTheirClass() throws Exception
    {
        ClientMessage undefined = ClientMessage.fromBytes(new ClientMessage().getBytes());
        assertEquals(ClientMessage.class, undefined.getClass());
        assertThrows(ClientMessageException.class, () -> ClientMessage.fromBytes(new byte[0]));
        assertThrows(ClientMessageException.class, () -> new ClientMessageClientCommand(new ClientMessageDoipCommand(new DoipServiceCommand(DOIP)).getBytes()));
        assertThrows(ClientMessageException.class, () -> new ClientMessageDoipCommand(new ClientMessageClientCommand(1, new byte[0]).getBytes()));
    }

    @Test
    public void payloadLengthRules() throws Exception
    {
        byte[] header = new ClientMessageClientCommand(1, new byte[0]).getBytes();
        assertEquals(19, header.length);

        header[17] = 0x00;
        header[18] = (byte) 0x80;
        assertThrows(ClientMessageException.class, () -> ClientMessage.fromBytes(header));

        byte[] tooLong = new ClientMessageClientCommand(1, new byte[ClientDefines.MAX_CLIENT_MESSAGE_PAYLOAD_LENGTH + 1]).getBytes();
        assertThrows(ClientMessageException.class, () -> ClientMessage.fromBytes(tooLong));

        byte[] longest = new ClientMessageClientCommand(1, new byte[ClientDefines.MAX_CLIENT_MESSAGE_PAYLOAD_LENGTH]).getBytes();
        assertEquals(ClientDefines.MAX_CLIENT_MESSAGE_PAYLOAD_LENGTH, ClientMessage.fromBytes(longest).getPayloadDataBytes().length);

        assertThrows(ClientMessageException.class, () -> ClientMessage.fromBytes(new byte[] {1, 2, 13}));
    }

    @Test
    public void doipCommandRoundTripsThroughBytes() throws Exception
    {
        ClientMessageDoipCommand message = new ClientMessageDoipCommand(new DoipServiceCommand(DOIP));
        assertEquals(ClientDefines.ENTITY_DOIP_LOCAL, message.getSource());
        assertEquals(ClientDefines.ENTITY_DOIP_REMOTE, message.getDestination());

        ClientMessage parsed = ClientMessage.fromBytes(message.getBytes());

        assertTrue(parsed instanceof ClientMessageDoipCommand);
        DoipServiceCommand command = ((ClientMessageDoipCommand) parsed).getDoipServiceCommand();
        assertArrayEquals(DOIP, command.getBytes());
        assertEquals(ClientDefines.ENTITY_DOIP_LOCAL, command.getSource());
        assertEquals(ClientDefines.ENTITY_DOIP_REMOTE, command.getDestination());
    }

    @Test
    public void unsetEntitiesKeepTheMessageDefaults() throws Exception
    {
        byte[] unset = DOIP.clone();
        unset[0] = 0;
        unset[1] = 0;
        ClientMessageDoipCommand message = new ClientMessageDoipCommand(new DoipServiceCommand(unset));
        assertEquals(ClientDefines.ENTITY_SERVER, message.getSource());
        assertEquals(ClientDefines.ENTITY_CLIENT, message.getDestination());
    }

    @Test
    public void doipServiceCommandRefusesWhatItCannotTake()
    {
        assertThrows(DoipException.class, () -> new DoipServiceCommand(Conversion.fromHexString("0B0C02FD8001")));
        assertThrows(DoipException.class, () -> new DoipServiceCommand(Conversion.fromHexString("0B0C02FE8001000000040E0080AA")));
        assertThrows(DoipException.class, () -> new DoipServiceCommand(Conversion.fromHexString("0B0C02FD8001000000050E0080AA")));
        assertThrows(DoipException.class, () -> new ClientMessageDoipCommand(new ClientMessageDoipCommand().getBytes()).getDoipServiceCommand());
    }
}
