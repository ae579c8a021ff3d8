/*
 * For a plugged connector, claiming starts a fresh link and ignores force, bulk transfers ignore
 * the endpoint and timeout and report the full length, and requestWait returns at once with the
 * request the request shadow last filled.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the connector stand-in: a connection to a plugged ConnectorStandIn carries its bytes at
 * once (Robolectric's own shadow pipes them with up to a second's delay, longer than the client's
 * 100 ms authentication wait) and reports its serial. Other devices keep Robolectric's behaviour.
 */
@Implements(UsbDeviceConnection.class)
public class ConnectorUsbDeviceConnectionShadow extends ShadowUsbDeviceConnection
{
    @RealObject
    private UsbDeviceConnection m_real_connection;
    volatile ConnectorStandIn.Link m_link;
    volatile UsbRequest m_completed_request;

    private ConnectorStandIn connector()
    {
        return ConnectorStandIn.forDevice((UsbDevice) ReflectionHelpers.getField(m_real_connection, "mDevice"));
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force)
    {
        ConnectorStandIn connector = connector();
        if (connector == null) return super.claimInterface(usbInterface, force);
        m_link = connector.connect();
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface)
    {
        ConnectorStandIn.Link link = m_link;
        if (link == null) return super.releaseInterface(usbInterface);
        link.close();
        return true;
    }

    @Implementation
    protected String getSerial()
    {
        ConnectorStandIn connector = connector();
        return connector == null || m_link == null ? null : connector.getSerial();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
    {
        ConnectorStandIn.Link link = m_link;
        if (link == null) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        try {
            link.fromHost.out.write(buffer, offset, length);
            return length;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
    {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected UsbRequest requestWait()
    {
        return m_link == null ? super.requestWait() : m_completed_request;
    }
}
