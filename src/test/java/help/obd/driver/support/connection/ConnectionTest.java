package help.obd.driver.support.connection;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.ixtetra.PassThroughClientLibrary.ClientMessage;
import com.ixtetra.PassThroughClientLibrary.ClientNetworkInfo;
import com.ixtetra.PassThroughClientLibrary.ClientRedirectDataTransferObject;
import com.ixtetra.PassThroughClientLibrary.ClientVersionInfo;
import com.ixtetra.PassThroughClientLibrary.PassThroughGatewayInstanceAddress;
import com.ixtetra.PassThroughClientLibrary.PassThroughServerInstanceAddress;

import help.obd.driver.support.R;
import help.obd.driver.support.connection.command.ClientCommandThread;
import help.obd.driver.support.service.CommunicationService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import nl.garlerio.Utils.Conversion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import standin.ConnectorStandIn;
import standin.PtServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The whole connection as CommunicationService runs it, with the connector and PT server
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
    /**
     * Parsed as hex this gives the decimal id expected in the URL: 00A1B2C3 is 10597059.
     */
    private static final String SERIAL = "00A1B2C3";
    /**
     * Upper bound in milliseconds for every wait here, both await polls and the server's own
     * waits.
     */
    private static final long TIMEOUT = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every server a test opens is kept here so stop can close it, including servers opened in the
     * middle of a test.
     */
    private final List<PtServerStandIn> servers = new ArrayList<>();
    private ConnectorStandIn connector;
    private PtServerStandIn server;
    /**
     * Kept across startService calls so a test can restart the same service after its connection
     * thread has ended.
     */
    private ServiceController<CommunicationService> service;

    @Before
    public void plugInAndStoreTheHost()
    {
        // Companion values are static and outlive each test's Application. Resetting them keeps a
        // URL, error or stored uuid from an earlier test from satisfying this test's waits.
        ClientCommandThread.Companion.setConnector_uuid("");
        CommunicationService.Companion.setUrl(null);
        CommunicationService.Companion.setError(null);
        connector = new ConnectorStandIn(SERIAL);
        connector.plugIn(app);
        setInternet(true);
        // Both host and port are stored, so the service connects to the server that serve opens.
        preferences().edit().putString("KEY_PT_HOST", "127.0.0.1").putInt("KEY_PT_PORT", 46329).commit();
    }

    @After
    public void stop() throws IOException
    {
        // The service is null when a test never started it; otherwise it is destroyed before the
        // servers are closed.
        if (service != null) service.destroy();
        for (PtServerStandIn s : servers) s.close();
    }

    private SharedPreferences preferences()
    {
        return app.getSharedPreferences("help.obd.driver.support.PREFERENCES", Context.MODE_PRIVATE);
    }

    private void setInternet(boolean internet)
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Without the capability the network is present but reported as having no internet.
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    private PtServerStandIn serve(String host) throws IOException
    {
        PtServerStandIn s = new PtServerStandIn(host, System.out, 46329, 80);
        servers.add(s);
        return s;
    }

    private void startService()
    {
        // The service is built and created only once. Later calls only deliver another start
        // command, with the same startId, to the same instance.
        if (service == null) service = Robolectric.buildService(CommunicationService.class).create();
        service.startCommand(0, 1);
    }

    private Thread connectionThread()
    {
        // Reads the service's private thread field. After a restart it names the new thread, so
        // tests read it again rather than keeping it.
        return ReflectionHelpers.getField(service.get(), "serverConnectionThread");
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException
    {
        // Polls every 50 ms until the value is neither null nor FALSE, then returns it; after
        // TIMEOUT it returns null. This lets assertNotNull(await(...)) serve both values and
        // boolean conditions. Each pass idles the main looper first, so callbacks the service
        // posted have run before the check.
        for (long end = System.currentTimeMillis() + TIMEOUT; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        return null;
    }

    private void connect() throws Exception
    {
        server = serve("127.0.0.1");
        startService();
        // A reported URL is the service-side sign that the connection is up, and awaitClient then
        // confirms it from the server side.
        assertNotNull(await(() -> CommunicationService.Companion.getUrl()));
        assertTrue(server.awaitClient(TIMEOUT));
    }

    private ClientMessage answer(int command, int arg1, byte[] payload) throws Exception
    {
        server.sendCommand(command, arg1, payload);
        // Sends one command and returns the first received message with the same command number.
        // When none arrives within TIMEOUT the result is null and the caller fails on it.
        return server.awaitMessage(m -> m.getCommand() == command, TIMEOUT);
    }

    @Test
    public void connectsAndShowsTheUrlOfTheSerial() throws Exception
    {
        connect();
        String url = CommunicationService.Companion.getUrl();
        assertTrue(url, url.startsWith("https://portal.example/" + Long.parseLong(SERIAL, 16) + "?"));
        assertTrue(url, url.contains("&port_connected=46329"));
    }

    @Test
    public void propertyDataGivesTheUrlOfTheConnectorUuid() throws Exception
    {
        connect();
        // Command 17 with arg1 1 carries the text. Once it is handled, the URL is expected to
        // start with that text instead of the decimal serial.
        server.sendCommand(17, 1, "3f2c9a7e-uuid".getBytes());
        assertNotNull(await(() -> CommunicationService.Companion.getUrl().startsWith("https://portal.example/3f2c9a7e-uuid?")));
    }

    @Test
    public void notifyCommandsAreEchoed() throws Exception
    {
        connect();
        // Command 10 must come back with the same payload, and command 11 with the same arg1.
        assertArrayEquals("info".getBytes(), answer(10, 0, "info".getBytes()).getPayloadDataBytes());
        assertEquals(7, answer(11, 7, new byte[0]).getArg1());
    }

    @Test
    public void versionInfoIsTheAppVersion() throws Exception
    {
        connect();
        // The reply payload is parsed as ClientVersionInfo, and client type 2 with the app's
        // version string is expected.
        ClientVersionInfo version = new ClientVersionInfo(answer(1, 0, new byte[0]).getPayloadDataBytes());
        assertEquals(2, version.getClientType());
        assertEquals("1.1.14", version.getClientFirmwareString());
    }

    @Test
    public void networkInfoAndRedirectFailuresAreAnswered() throws Exception
    {
        connect();
        ClientMessage networkInfo = answer(2, 0, new byte[0]);
        // No field is checked; building ClientNetworkInfo from the payload must simply not throw.
        new ClientNetworkInfo(networkInfo.getPayloadDataBytes());
        // Command 9 must answer with state 1 and an empty list of redirect failures.
        ClientRedirectDataTransferObject failures = new ClientRedirectDataTransferObject(answer(9, 0, new byte[0]).getPayloadDataBytes());
        assertEquals(1, failures.getState());
        assertTrue(failures.getRedirectFailures().isEmpty());
    }

    @Test
    public void defaultGatewayIsReportedWhileOneIsStored() throws Exception
    {
        connect();
        PassThroughGatewayInstanceAddress gateway = new PassThroughGatewayInstanceAddress(answer(14, 0, new byte[0]).getPayloadDataBytes());
        assertEquals("127.0.0.1", gateway.getHostname());
        // The port travels as a signed short, so 46329 arrives as -19207 and toUnsignedInt turns
        // it back into 46329.
        assertEquals(46329, Short.toUnsignedInt(gateway.getPort()));

        preferences().edit().putString("KEY_PT_HOST", "").commit();
        // Clearing the received messages stops the earlier command 14 answer from matching. With
        // no host stored, no reply may arrive within 3 seconds.
        server.getReceived().clear();
        server.sendCommand(14, 0, new byte[0]);
        assertNull(server.awaitMessage(m -> m.getCommand() == 14, 3000));
    }

    @Test
    public void newDefaultGatewayIsStoredAndTheNextStartConnectsThere() throws Exception
    {
        connect();
        PtServerStandIn gateway = serve("127.0.0.2");
        server.sendCommand(13, 0, new PassThroughGatewayInstanceAddress("127.0.0.2", (short) 46329).getBytes());

        // join with a timeout returns even if the thread is still running, so isAlive checks that
        // command 13 really ended the connection thread.
        connectionThread().join(TIMEOUT);
        assertFalse(connectionThread().isAlive());
        // The new gateway must be both written to the preferences and set in the
        // ServerConnectionThread companion.
        assertEquals("127.0.0.2", preferences().getString("KEY_PT_HOST", null));
        assertEquals("127.0.0.2", ServerConnectionThread.Companion.getPt_host());
        assertEquals(46329, ServerConnectionThread.Companion.getPt_port());

        startService();
        assertTrue(gateway.awaitClient(TIMEOUT));
    }

    @Test
    public void redirectGoesToTheFastestReachableServer() throws Exception
    {
        connect();
        PtServerStandIn reachable = new PtServerStandIn("127.0.0.2", System.out, 46329);
        servers.add(reachable);
        // The unreachable address comes first, so simply taking the first entry would fail this
        // test.
        byte[] list = concat(address("127.0.0.3"), address("127.0.0.2"));
        server.sendCommand(8, 0, list);

        connectionThread().join(TIMEOUT);
        assertFalse(connectionThread().isAlive());
        assertEquals("127.0.0.2", ServerConnectionThread.Companion.getPt_host());
        // Unlike a new gateway, the redirect changes only the companion host; the stored host
        // stays 127.0.0.1.
        assertEquals("127.0.0.1", preferences().getString("KEY_PT_HOST", null));

        startService();
        assertTrue(reachable.awaitClient(TIMEOUT));
    }

    private static byte[] address(String host) throws IOException
    {
        // Each entry is the IPv4 address as an int from Conversion.toInt followed by the port as a
        // short, in PassThroughServerInstanceAddress's byte form.
        return new PassThroughServerInstanceAddress(Conversion.toInt(InetAddress.getByName(host)), (short) 46329).getBytes();
    }

    private static byte[] concat(byte[]... parts) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the entries back to back, with no separator or count.
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    @Test
    public void fatalErrorStateIsEchoedAndDisconnects() throws Exception
    {
        connect();
        // arg1 of command 12 is echoed unchanged. Afterwards the client must drop its connection,
        // so the server's count falls to 0.
        assertEquals(16384, answer(12, 16384, new byte[0]).getArg1());
        assertNotNull(await(() -> server.getConnectionCount() == 0));
    }

    @Test
    public void firmwareNotifyShowsTheFirmwareNotification() throws Exception
    {
        connect();
        // A raw packet framed by ConnectorStandIn.frame goes to the client as if from the server,
        // not as a command. The test then expects a Firmware update notification and a firmware
        // wait time of 60000 ms on the connection thread.
        server.sendPacket(ConnectorStandIn.frame("0701"));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(await(() -> shadowOf(notificationManager).getAllNotifications().stream()
                .anyMatch(n -> "Firmware update".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        assertEquals(60000, ((ServerConnectionThread) connectionThread()).getFirmwareWaitTime());
    }

    @Test
    public void withTheServerDownTheErrorShowsUntilItComesUp() throws Exception
    {
        // No server is listening yet, so the service must report the server-down error. Once a
        // server opens, the service must connect by itself, report a URL and clear the error.
        startService();
        assertNotNull(await(() -> app.getString(R.string.notification_message_error_pt_server_down).equals(CommunicationService.Companion.getError())));

        server = serve("127.0.0.1");
        assertNotNull(await(() -> CommunicationService.Companion.getUrl()));
        assertNotNull(await(() -> CommunicationService.Companion.getError() == null));
    }

    @Test
    public void withoutInternetItsErrorShows() throws Exception
    {
        setInternet(false);
        server = serve("127.0.0.1");
        startService();
        assertNotNull(await(() -> app.getString(R.string.notification_message_error_no_wifi).equals(CommunicationService.Companion.getError())));
        // Checked after the error has appeared: at that point the server has seen no connection.
        assertEquals(0, server.getConnectionCount());
    }

    @Test
    public void anUnpluggedConnectorShowsItsErrorUntilPluggedInAgain() throws Exception
    {
        connect();
        connector.unplug(app);
        // After unplugging, a command is sent, and the test expects the driver-not-available error
        // to be reported.
        server.sendCommand(11, 0, new byte[0]);
        assertNotNull(await(() -> app.getString(R.string.driver_not_available).equals(CommunicationService.Companion.getError())));

        connector.plugIn(app);
        // Plugging in again must clear the error and bring a client back to the same server.
        assertNotNull(await(() -> CommunicationService.Companion.getError() == null));
        assertTrue(server.awaitClient(TIMEOUT));
    }
}
