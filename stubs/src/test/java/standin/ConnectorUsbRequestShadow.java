/*
 * On a connector link, queue blocks while reading the connector's bytes and marks the request
 * done, unlike Android, where queue returns at once and requestWait does the waiting.
 */
package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;

/**
 * Part of the connector stand-in: a request on a connection to a ConnectorStandIn completes as soon
 * as the connector has sent bytes, with what fits, as a short USB packet does.
 */
@Implements(UsbRequest.class)
public class ConnectorUsbRequestShadow extends ShadowUsbRequest
{
    @RealObject
    private UsbRequest m_real_request;
    private ConnectorUsbDeviceConnectionShadow m_connection;

    @Implementation
    @Override
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint)
    {
        m_connection = Shadow.extract(connection);
        return m_connection.m_link != null || super.initialize(connection, endpoint);
    }

    @Implementation
    @Override
    protected boolean queue(ByteBuffer buffer, int length)
    {
        ConnectorStandIn.Link link = m_connection == null ? null : m_connection.m_link;
        if (link == null) return super.queue(buffer, length);
        byte[] bytes = new byte[Math.min(length, buffer.remaining())];
        try {
            int n = link.toHost.in.read(bytes, 0, bytes.length);
            if (n < 0) return false;
            buffer.put(bytes, 0, n);
            m_connection.m_completed_request = m_real_request;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    @Override
    protected boolean queue(ByteBuffer buffer)
    {
        return queue(buffer, buffer.remaining());
    }

    @Implementation
    @Override
    protected void close()
    {
        if (m_connection == null || m_connection.m_link == null) super.close();
    }
}
