package com.ixtetra.PassThroughClientLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nl.garlerio.Utils.Conversion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ConnectorStandIn;
import standin.PtServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ClientThread between the connector stand-in and the PT server stand-in, with the Java
 * ClientCommandThread answering the server's commands.
 */
public class BridgeTest
{
    private static final long TIMEOUT = 10000;

    private final ConnectorStandIn.Channel toConnector = new ConnectorStandIn.Channel();
    private final ConnectorStandIn.Channel fromConnector = new ConnectorStandIn.Channel();
    private PtServerStandIn server;
    private ClientThread client;
    private int port;

    @Before
    public void connect() throws Exception
    {
        server = new PtServerStandIn("127.0.0.1", System.out, 0);
        port = server.getLocalPort();
        new ConnectorStandIn("00A1B2C3").start(toConnector.in, fromConnector.out);
        client = new ClientThread(fromConnector.in, toConnector.out);
        client.connect("127.0.0.1", port);
        assertEquals(0xA1B2C3, client.getConnectorIdentifier());
        client.start();
        new ClientCommandThread(client).start();
        assertTrue(server.awaitClient(TIMEOUT));
    }

    @After
    public void close() throws IOException
    {
        client.setShutdown(true);
        server.close();
    }

    private ClientMessage answer(int command, int arg1, byte[] payload) throws Exception
    {
        server.sendCommand(command, arg1, payload);
        return server.awaitMessage(m -> m.getCommand() == command, TIMEOUT);
    }

    private static byte[] address(String host, int port) throws IOException
    {
        return new PassThroughServerInstanceAddress(Conversion.toInt(InetAddress.getByName(host)), (short) port).getBytes();
    }

    @Test
    public void relaysPacketsBothWays() throws Exception
    {
        ClientMessageClientCommand command = new ClientMessageClientCommand(10, "up and down".getBytes());
        server.sendPacket(ConnectorStandIn.frame(command));
        for (long end = System.currentTimeMillis() + TIMEOUT; server.getReceived().isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertEquals(ConnectorStandIn.frame(command), server.getReceived().get(0));
    }

    @Test
    public void aClosedSocketIsReportedAs1005() throws Exception
    {
        server.close();
        client.join(TIMEOUT);
        assertTrue(client.isFinished());
        assertEquals(1005, client.getClientException().getErrorCode().getCode());
    }

    @Test
    public void aClosedConnectorIsReportedAs1002() throws Exception
    {
        fromConnector.close();
        client.join(TIMEOUT);
        assertEquals(1002, client.getClientException().getErrorCode().getCode());
    }

    @Test
    public void versionInfoComesFromVersionJson() throws Exception
    {
        assertNull(answer(1, 0, new byte[0]));
        Path version = Paths.get("version.json");
        Files.writeString(version, "{\"version\": \"release-2.3.4\"}");
        try {
            ClientVersionInfo info = new ClientVersionInfo(answer(1, 0, new byte[0]).getPayloadDataBytes());
            assertEquals(6, info.getClientType());
            assertEquals("2.3.4", info.getClientFirmwareString());
        } finally {
            Files.delete(version);
        }
    }

    @Test
    public void unknownCommandsAreSkippedAndNetworkInfoAnswered() throws Exception
    {
        server.sendCommand(99, 0, new byte[0]);
        assertNotNull(new ClientNetworkInfo(answer(2, 0, new byte[0]).getPayloadDataBytes()).getCompactString());
    }

    @Test
    public void redirectPicksTheReachableServerAndReportsTheFailures() throws Exception
    {
        byte[] servers = Conversion.concatByteArrays(address("127.0.0.1", 1), address("127.0.0.1", port));
        server.sendCommand(8, 0, servers);
        ClientRedirectDataTransferObject redirect = new ClientRedirectDataTransferObject(answer(9, 0, new byte[0]).getPayloadDataBytes());

        assertEquals(2, redirect.getState());
        assertEquals(port, Short.toUnsignedInt(redirect.getPassThroughServerInstanceAddress().getPort()));
        assertEquals(1, redirect.getRedirectFailures().size());
        assertEquals(1, Short.toUnsignedInt(redirect.getRedirectFailures().get(0).getPort()));
        client.join(TIMEOUT);
        assertNull(client.getClientException());
    }

    @Test
    public void redirectWithoutReachableServersAndTheErrorState() throws Exception
    {
        ClientCommandThread.connector_redirect_map.remove(0xA1B2C3);
        server.sendCommand(8, 0, Conversion.concatByteArrays(address("127.0.0.1", 1), address("127.0.0.1", 2)));
        for (long end = System.currentTimeMillis() + TIMEOUT; ClientCommandThread.connector_redirect_map.get(0xA1B2C3) == null && System.currentTimeMillis() < end; ) Thread.sleep(50);
        new ClientCommandThread();
        assertEquals(3, new ClientRedirectDataTransferObject(answer(9, 0, new byte[0]).getPayloadDataBytes()).getState());

        server.sendCommand(12, 16384, new byte[0]);
        for (long end = System.currentTimeMillis() + TIMEOUT; ClientCommandThread.connector_redirect_map.get(0xA1B2C3).getState() != 4 && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertEquals(4, ClientCommandThread.connector_redirect_map.get(0xA1B2C3).getState());
    }

    @Test
    public void theErrorStateWithoutARedirectEndsTheClient() throws Exception
    {
        ClientCommandThread.connector_redirect_map.remove(0xA1B2C3);
        server.sendCommand(12, 16384, new byte[0]);
        client.join(TIMEOUT);

        assertTrue(client.isFinished());
        assertEquals(4, ClientCommandThread.connector_redirect_map.get(0xA1B2C3).getState());
    }

    @Test
    public void newDefaultGatewayIsWrittenToTheClientConfig() throws Exception
    {
        Path config = Paths.get(ClientDefines.CLIENT_CONFIG);
        Files.createDirectories(config.getParent());
        Files.deleteIfExists(config);

        server.sendCommand(13, 0, address("127.0.0.5", port));
        client.join(TIMEOUT);

        assertEquals("{\"host\":\"127.0.0.5\",\"port\":" + port + "}", Files.readString(config));
        assertNull(client.getClientException());
        Files.delete(config);
    }
}
