package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.ixtetra.PassThroughClientLibrary.ClientDefines;
import com.ixtetra.PassThroughClientLibrary.ClientMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nl.garlerio.Communication.FastPacketStreamScanner;
import nl.garlerio.Utils.Conversion;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the OBD connector (a device, not rebuilt here). It answers the authentication
 * request with a 49-byte response carrying its identifier (its serial, 8 hex digits) at bytes 5..12,
 * and carries client messages between the pass-through server and the client: a client message
 * from the server (type 10, source not the client) goes back up to the client as a type-10 frame,
 * and a client's response (source ENTITY_CLIENT) goes up as a plain stream frame (type 1), which the
 * client relays to the server without taking it as a new command. Everything else is swallowed.
 * Its core runs on any stream pair; plugIn attaches it to Robolectric's USB host, where
 * ConnectorUsbDeviceConnectionShadow and ConnectorUsbRequestShadow carry its bytes.
 */
public class ConnectorStandIn
{
    public static final int VENDOR_ID = 5840;
    public static final int PRODUCT_ID = 1582;

    private static final Map<String, ConnectorStandIn> PLUGGED = new ConcurrentHashMap<>();

    private final String m_serial;
    private UsbDevice m_device;
    private volatile Link m_link;

    /**
     * @param serial the connector's serial, at most 8 hex digits
     */
    public ConnectorStandIn(String serial)
    {
        m_serial = serial;
    }

    public String getSerial()
    {
        return m_serial;
    }

    /**
     * Runs the connector on a stream pair: reads what the client writes to it, answers on toClient,
     * until fromClient ends.
     */
    public Thread start(InputStream fromClient, OutputStream toClient)
    {
        Thread thread = new Thread(() -> {
            FastPacketStreamScanner scanner = new FastPacketStreamScanner(fromClient);
            try {
                while (true) {
                    handle(scanner.next(), toClient);
                }
            } catch (IOException e) {
                // the client closed its side
            }
        }, "connector " + m_serial);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void handle(String packet, OutputStream toClient) throws IOException
    {
        String hex = packet.substring(1, packet.indexOf('|') < 0 ? packet.length() - 1 : packet.indexOf('|'));
        byte[] stream = Conversion.fromHexString(hex);
        if (stream.length == 0) return;
        if (stream[0] == ClientDefines.STREAM_AUTHENTICATION) {
            String body = "0501" + String.format("%8s", m_serial).replace(' ', '0') + "0".repeat(32);
            toClient.write(frame(body).getBytes());
        } else if (stream[0] == ClientDefines.STREAM_CLIENT_MESSAGE_PLAINTEXT && stream.length > 3) {
            if (stream[2] == ClientDefines.ENTITY_CLIENT) {
                toClient.write(frame(Conversion.toHexString(ClientDefines.STREAM_PLAIN) + hex.substring(2)).getBytes());
            } else {
                toClient.write(packet.getBytes());
            }
        }
    }

    /**
     * Frames hex text as "<hex|checksum>", the checksum being 0xFF minus the low byte of the sum of
     * the hex characters.
     */
    public static String frame(String hex)
    {
        int sum = 0;
        for (char c : hex.toCharArray()) sum += c;
        return "<" + hex + "|" + Conversion.toHexString((byte) (0xFF - (sum & 0xFF))) + ">";
    }

    /**
     * The frame of a client message of stream type 10.
     */
    public static String frame(ClientMessage message)
    {
        return frame(Conversion.toHexString(ClientDefines.STREAM_CLIENT_MESSAGE_PLAINTEXT) + Conversion.toHexString(message.getBytes()));
    }

    /**
     * Attaches the connector to the USB host with permission granted, as plugging it in does.
     */
    public UsbDevice plugIn(Context context)
    {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        m_device = new UsbDevice.Builder("/dev/bus/usb/001/" + m_serial, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "OBD", "Connector", "1.0",
                new UsbConfiguration[] {configuration}, m_serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return m_serial;
                    }
                });
        PLUGGED.put(m_device.getDeviceName(), this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(m_device, true);
        return m_device;
    }

    /**
     * Detaches the connector: the host no longer lists it and its open connection breaks.
     */
    public void unplug(Context context)
    {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(m_device);
        PLUGGED.remove(m_device.getDeviceName());
        Link link = m_link;
        if (link != null) link.close();
    }

    static ConnectorStandIn forDevice(UsbDevice device)
    {
        return device == null ? null : PLUGGED.get(device.getDeviceName());
    }

    /**
     * Opens a new link for a claimed interface; the one before it is closed.
     */
    Link connect()
    {
        Link old = m_link;
        if (old != null) old.close();
        Link link = new Link();
        start(link.fromHost.in, link.toHost.out);
        m_link = link;
        return link;
    }

    /**
     * The two directions of one USB connection.
     */
    static class Link
    {
        final Channel fromHost = new Channel();
        final Channel toHost = new Channel();

        void close()
        {
            fromHost.close();
            toHost.close();
        }
    }

    /**
     * An in-memory byte channel: what is written to out is read from in, at once (piped streams
     * poll once a second).
     */
    public static class Channel
    {
        private final LinkedBlockingQueue<byte[]> m_chunks = new LinkedBlockingQueue<>();
        private byte[] m_current = new byte[0];
        private int m_position;
        private volatile boolean m_closed;

        public final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                try {
                    while (m_position >= m_current.length) {
                        if (m_closed && m_chunks.isEmpty()) return -1;
                        byte[] next = m_chunks.poll(50, TimeUnit.MILLISECONDS);
                        if (next != null) {
                            m_current = next;
                            m_position = 0;
                        }
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                int n = Math.min(len, m_current.length - m_position);
                System.arraycopy(m_current, m_position, b, off, n);
                m_position += n;
                return n;
            }

            @Override
            public int available() {
                int n = m_current.length - m_position;
                for (byte[] chunk : m_chunks) n += chunk.length;
                return n;
            }

            @Override
            public void close() {
                Channel.this.close();
            }
        };

        public final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (m_closed) throw new IOException("Channel closed");
                m_chunks.add(Arrays.copyOfRange(b, off, off + len));
            }

            @Override
            public void close() {
                Channel.this.close();
            }
        };

        public void close()
        {
            m_closed = true;
        }
    }
}
