package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Stand-in for usb-serial-for-android's UsbSerialDriver (not served by a registry).
 */
public interface UsbSerialDriver
{
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
