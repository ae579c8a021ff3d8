/*
 * Any attached device with an interface carrying both a bulk IN and a bulk OUT endpoint is listed
 * as a one-port driver in this stub, unlike usb-serial-for-android, which matches devices against
 * its table of known vendor and product IDs and picks a chip-specific driver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's UsbSerialProber (not served by a registry). It lists every
 * attached device that has an interface with a bulk IN and a bulk OUT endpoint as a driver with one
 * port on that interface.
 */
public class UsbSerialProber
{
    public static UsbSerialProber getDefaultProber()
    {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager)
    {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                    drivers.add(new BulkDriver(device, usbInterface));
                    // Only the first matching interface of a device gives a port here, whereas the
                    // library's drivers for multi-port chips report one port per interface.
                    break;
                }
            }
        }
        return drivers;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction)
    {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    private static class BulkDriver implements UsbSerialDriver
    {
        private final UsbDevice m_device;
        private final List<UsbSerialPort> m_ports;

        BulkDriver(UsbDevice device, UsbInterface usbInterface)
        {
            m_device = device;
            m_ports = Collections.singletonList(new BulkPort(usbInterface));
        }

        public UsbDevice getDevice()
        {
            return m_device;
        }

        public List<UsbSerialPort> getPorts()
        {
            return m_ports;
        }
    }

    private static class BulkPort implements UsbSerialPort
    {
        private final UsbInterface m_interface;
        private volatile UsbDeviceConnection m_connection;
        private UsbRequest m_read_request;

        BulkPort(UsbInterface usbInterface)
        {
            m_interface = usbInterface;
        }

        public void open(UsbDeviceConnection connection) throws IOException
        {
            if (m_connection != null) throw new IOException("Already open");
            if (!connection.claimInterface(m_interface, true)) throw new IOException("Could not claim the interface");
            m_connection = connection;
        }

        public String getSerial()
        {
            UsbDeviceConnection connection = m_connection;
            return connection == null ? null : connection.getSerial();
        }

        /**
         * Queues one request of at most one packet on the IN endpoint and waits for it; the timeout
         * is not used, a read always waits for data.
         */
        public int read(byte[] dest, int timeout) throws IOException
        {
            UsbDeviceConnection connection = m_connection;
            if (connection == null) throw new IOException("Connection closed");
            UsbEndpoint endpoint = bulkEndpoint(m_interface, UsbConstants.USB_DIR_IN);
            synchronized (this) {
                if (m_read_request == null) {
                    m_read_request = new UsbRequest();
                    m_read_request.initialize(connection, endpoint);
                }
            }
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, endpoint.getMaxPacketSize()));
            if (!m_read_request.queue(buffer) || connection.requestWait() != m_read_request || m_connection == null) {
                throw new IOException("Connection closed");
            }
            return buffer.position();
        }

        public int write(byte[] src, int timeout) throws IOException
        {
            UsbDeviceConnection connection = m_connection;
            if (connection == null) throw new IOException("Connection closed");
            int written = connection.bulkTransfer(bulkEndpoint(m_interface, UsbConstants.USB_DIR_OUT), src, src.length, timeout);
            if (written < 0) throw new IOException("Bulk transfer failed");
            return written;
        }

        public void close() throws IOException
        {
            UsbDeviceConnection connection = m_connection;
            if (connection == null) throw new IOException("Already closed");
            m_connection = null;
            synchronized (this) {
                if (m_read_request != null) m_read_request.close();
                m_read_request = null;
            }
            connection.releaseInterface(m_interface);
            connection.close();
        }
    }
}
