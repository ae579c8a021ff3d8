package com.ixtetra.PassThroughClientLibrary;

import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nl.garlerio.Communication.FastPacketStreamScanner;
import nl.garlerio.Communication.IncommingConnectionThread;
import nl.garlerio.Communication.InputOutputStreamAndroidSerialPort;
import nl.garlerio.Communication.InputOutputStreamSocket;
import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.ErrorCodeException;
import nl.garlerio.Utils.ThreadSafeList;
import nl.garlerio.Utils.ThreadSafeQueue;

import org.junit.Test;

import standin.ConnectorStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class LibraryDataTest
{
    private static PassThroughServerInstanceAddress address(int port) throws IOException
    {
        return new PassThroughServerInstanceAddress(Conversion.toInt(InetAddress.getLoopbackAddress()), (short) port);
    }

    @Test
    public void versionInfoRoundTripsWithinItsLimits() throws Exception
    {
        ClientVersionInfo info = new ClientVersionInfo((byte) 2, 213, 999, 9999);
        ClientVersionInfo parsed = new ClientVersionInfo(info.getBytes());
        assertEquals(2, parsed.getClientType());
        assertEquals("213.999.9999", parsed.getClientFirmwareString());
        assertArrayEquals(info.getBytes(), parsed.getBytes());

        assertThrows(ErrorCodeException.class, () -> new ClientVersionInfo((byte) 2, 1000, 0, 0));
        assertThrows(ErrorCodeException.class, () -> new ClientVersionInfo((byte) 2, 0, 1000, 0));
        assertThrows(ErrorCodeException.class, () -> new ClientVersionInfo((byte) 2, 0, 0, 10000));
    }

    @Test
    public void networkInfoRoundTrips() throws Exception
    {
        ClientNetworkInfo info = new ClientNetworkInfo(Collections.enumeration(Collections.list(NetworkInterface.getNetworkInterfaces())));
        byte[] bytes = info.getBytes();
        assertEquals(info.m_network_interfaces.size() * 78, bytes.length);
        assertArrayEquals(bytes, new ClientNetworkInfo(bytes).getBytes());
        assertTrue(new ClientNetworkInfo(bytes).toHumanReadableString().contains("127.0.0.1"));
    }

    @Test
    public void redirectObjectAndAddressesRoundTrip() throws Exception
    {
        ThreadSafeList<PassThroughServerInstanceAddress> failures = new ThreadSafeList<>();
        failures.add(address(1));
        ClientRedirectDataTransferObject redirect = new ClientRedirectDataTransferObject(2, address(46329), failures);
        ClientRedirectDataTransferObject parsed = new ClientRedirectDataTransferObject(redirect.getBytes());
        assertEquals(2, parsed.getState());
        assertEquals("127.0.0.1", parsed.getPassThroughServerInstanceAddress().getIpAddressV4AsString());
        assertEquals(46329, Short.toUnsignedInt(parsed.getPassThroughServerInstanceAddress().getPort()));
        assertEquals(1, Short.toUnsignedInt(parsed.getRedirectFailures().get(0).getPort()));

        PassThroughGatewayInstanceAddress gateway = new PassThroughGatewayInstanceAddress(new PassThroughGatewayInstanceAddress("pt.example", (short) 40000).getBytes());
        assertEquals("pt.example", gateway.getHostname());
        assertEquals(40000, Short.toUnsignedInt(gateway.getPort()));
        assertEquals(257, gateway.getBytes().length);
    }

    @Test
    public void cryptoKeysRoundTripAtTheirExactSize() throws Exception
    {
        ClientCryptoKeys keys = new ClientCryptoKeys();
        ClientCryptoKeys parsed = new ClientCryptoKeys(keys.getBytes());
        assertEquals(76, keys.getBytes().length);
        assertArrayEquals(keys.getBytes(), parsed.getBytes());
        assertArrayEquals(keys.getClientPassthroughKey(), parsed.getClientPassthroughKey());
        assertFalse(keys.toString().contains(Conversion.toHexString(keys.getClientPassthroughKey())));
        assertThrows(Exception.class, () -> new ClientCryptoKeys(new byte[75]));
        assertThrows(Exception.class, () -> new ClientCryptoKeys(new byte[77]));
    }

    @Test
    public void packetNotifyReadsItsCommand() throws Exception
    {
        assertEquals(1, new PacketNotify(ConnectorStandIn.frame("0701")).getNotifyCommand());
        assertEquals(4, new PacketNotify(new byte[] {4, 9}).getNotifyCommand());
        assertThrows(IOException.class, () -> new PacketNotify(new byte[0]));
    }

    @Test
    public void fastestServerChoice() throws Exception
    {
        PassThroughServerInstanceManager single = new PassThroughServerInstanceManager(address(1).getBytes());
        assertEquals(-1, single.getFastestPassThroughServerInstanceAddress().getRoundTripTime());

        try (ServerSocket reachable = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            PassThroughServerInstanceManager several = new PassThroughServerInstanceManager(
                    Conversion.concatByteArrays(address(1).getBytes(), address(reachable.getLocalPort()).getBytes()));
            PassThroughServerInstanceAddress fastest = several.getFastestPassThroughServerInstanceAddress();
            assertEquals(reachable.getLocalPort(), Short.toUnsignedInt(fastest.getPort()));
            assertTrue(fastest.getRoundTripTime() >= 0);
            assertEquals(1, several.getFailedPassThroughServerInstanceAddresses().size());
        }

        PassThroughServerInstanceManager failing = new PassThroughServerInstanceManager(
                Conversion.concatByteArrays(address(1).getBytes(), address(2).getBytes()));
        assertThrows(ClientException.class, failing::getFastestPassThroughServerInstanceAddress);
    }

    @Test
    public void connectorPropertiesGetSetAdd() throws Exception
    {
        ClientHelper.removePropertyFile();
        try {
            assertNull(ClientHelper.getProperty("servers"));
            assertEquals("none", ClientHelper.getProperty("servers", "none"));
            ClientHelper.setProperty("servers", new TreeSet<>(Set.of("b", "a")));
            ClientHelper.addValueToProperty("servers", "a");
            ClientHelper.setProperty("id", "42");
            assertEquals("a,b,a", ClientHelper.getProperty("servers"));
            assertEquals("42", ClientHelper.getProperty("id"));
        } finally {
            ClientHelper.removePropertyFile();
        }
    }

    @Test
    public void framesAreScannedChecksummedAndLimited() throws Exception
    {
        FastPacketStreamScanner scanner = new FastPacketStreamScanner(new ByteArrayInputStream("noise<0A01|2D>x<07".getBytes()));
        assertEquals("<0A01|2D>", scanner.next());
        assertThrows(IOException.class, scanner::next);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransceiveThread transceiver = new TransceiveThread(new ByteArrayInputStream(new byte[0]), out);
        ClientMessageClientCommand command = new ClientMessageClientCommand(1, new byte[0]);
        transceiver.transmitClientMessage(command);
        assertEquals(ConnectorStandIn.frame(command), out.toString());
        assertEquals("<0A01|2D>", ConnectorStandIn.frame("0A01"));

        transceiver.validate("<" + "0".repeat(2142) + ">");
        assertThrows(IOException.class, () -> transceiver.validate("<" + "0".repeat(2143) + ">"));
        assertThrows(IOException.class, () -> transceiver.transmitClientMessage(new ClientMessageClientCommand(1, new byte[1100])));
    }

    @Test
    public void anInterruptedMessageThreadEnds() throws Exception
    {
        ClientMessageThread messages = new ClientMessageThread(new ThreadSafeQueue<>(), null);
        messages.start();
        Thread.sleep(200);
        messages.interrupt();
        messages.join(5000);
        assertFalse(messages.isAlive());
        assertEquals(1003, messages.getClientException().getErrorCode().getCode());
    }

    @Test
    public void aSerialPortThatFailsEndsAWaitingRead() throws Exception
    {
        CountDownLatch unplug = new CountDownLatch(1);
        AtomicInteger reads = new AtomicInteger();
        UsbSerialPort port = new UsbSerialPort() {
            public void open(UsbDeviceConnection connection) {}
            public String getSerial() { return "00A1B2C3"; }
            public int read(byte[] dest, int timeout) throws IOException
            {
                if (reads.getAndIncrement() == 0) {
                    dest[0] = 'a';
                    return 1;
                }
                try {
                    unplug.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IOException("unplugged");
            }
            public int write(byte[] src, int timeout) { return src.length; }
            public void close() {}
        };
        InputStream in = new InputOutputStreamAndroidSerialPort(port).getInputStream();
        assertEquals('a', in.read());
        FutureTask<Integer> waiting = new FutureTask<>(in::read);
        new Thread(waiting).start();
        Thread.sleep(200);
        unplug.countDown();
        ExecutionException failed = assertThrows(ExecutionException.class, () -> waiting.get(5, TimeUnit.SECONDS));
        assertTrue(failed.getCause() instanceof IOException);
    }

    @Test
    public void incomingConnectionIsHandedOver() throws Exception
    {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        IncommingConnectionThread incoming = new IncommingConnectionThread(port);
        incoming.start();
        try (Socket socket = connect(port)) {
            InputOutputStreamSocket connection = null;
            for (long end = System.currentTimeMillis() + 5000; connection == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                connection = incoming.getNewConnection();
            }
            assertNotNull(connection);
            socket.getOutputStream().write("xyz".getBytes());
            for (long end = System.currentTimeMillis() + 5000; connection.getInputStream().available() < 3 && System.currentTimeMillis() < end; ) Thread.sleep(20);
            assertEquals('x', connection.read());
            assertEquals(2, connection.getInputStream().available());
            socket.getOutputStream().write('!');
            byte[] rest = new byte[3];
            assertEquals("yz", new String(rest, 0, connection.getInputStream().read(rest)));
            assertNull(incoming.getNewConnection());
        } finally {
            incoming.close();
        }
    }

    private static Socket connect(int port) throws Exception
    {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(20);
            }
        }
    }
}
