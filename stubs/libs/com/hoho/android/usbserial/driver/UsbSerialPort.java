/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves:
 * one serial port of a USB device, opened on a UsbDeviceConnection from Android's UsbManager.
 * Only the members the player and SerialInputOutputManager call.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    /** Claims the port's interface on the connection; the port owns the connection until close(). */
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads at most one USB packet into dest; 0 when nothing came within timeoutMillis (0 waits). */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Writes all of src, each transfer waiting at most timeoutMillis (0 waits). */
    void write(byte[] src, int timeoutMillis) throws IOException;
}
