package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's UsbSerialPort (not served by a registry): the members the
 * app calls, working through the Android USB host API.
 */
public interface UsbSerialPort
{
    void open(UsbDeviceConnection connection) throws IOException;

    /** The device's serial while the port is open, null once it is closed. */
    String getSerial();

    /** Returns the number of bytes read; a timeout of 0 waits until data arrives. */
    int read(byte[] dest, int timeout) throws IOException;

    /** Returns the number of bytes written. */
    int write(byte[] src, int timeout) throws IOException;

    void close() throws IOException;
}
