/*
 * Stand-in for usb-serial-for-android's Prolific (PL2303) driver (com.hoho.android.usbserial),
 * which no registry here serves. One port over the device's first interface that has a bulk IN
 * and a bulk OUT endpoint: reads through a UsbRequest on the IN endpoint, writes with
 * bulkTransfer on the OUT endpoint, and sets the line with the USB CDC SET_LINE_CODING request.
 * Android's UsbManager/UsbDeviceConnection carry it, so a test drives it through Robolectric's
 * USB shadows (writeIncomingData / getOutgoingDataStream on the connection).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class ProlificSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    public ProlificSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new ProlificSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    class ProlificSerialPort implements UsbSerialPort {
        private static final int SET_LINE_CODING_REQUEST_TYPE = 0x21; // host to device, class, interface
        private static final int SET_LINE_CODING = 0x20;
        private static final int CONTROL_TIMEOUT_MILLIS = 5000;

        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        @Override
        public UsbSerialDriver getDriver() {
            return ProlificSerialDriver.this;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("port already open");
            }
            if (connection == null) {
                throw new IOException("no connection to the device");
            }
            usbInterface = null;
            readEndpoint = null;
            writeEndpoint = null;
            for (int i = 0; i < device.getInterfaceCount() && usbInterface == null; i++) {
                UsbInterface candidate = device.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < candidate.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(j);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
                if (in != null && out != null) {
                    usbInterface = candidate;
                    readEndpoint = in;
                    writeEndpoint = out;
                }
            }
            if (usbInterface == null) {
                throw new IOException("device has no interface with bulk IN and OUT endpoints");
            }
            UsbRequest request = new UsbRequest();
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("can not claim interface " + usbInterface.getId());
            }
            if (!request.initialize(connection, readEndpoint)) {
                connection.releaseInterface(usbInterface);
                throw new IOException("can not set up reading from endpoint " + readEndpoint.getAddress());
            }
            readRequest = request;
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection openConnection;
            UsbRequest request;
            synchronized (this) {
                openConnection = connection;
                request = readRequest;
                if (openConnection == null) {
                    throw new IOException("port not open");
                }
                connection = null;
                readRequest = null;
            }
            request.cancel();
            request.close();
            openConnection.releaseInterface(usbInterface);
            openConnection.close();
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Only one stop bit and no parity are accepted here; the library's Prolific driver
            // also sets 1.5 or 2 stop bits and odd, even, mark or space parity instead of
            // throwing.
            if (stopBits != STOPBITS_1) {
                throw new IllegalArgumentException("unsupported stop bits " + stopBits);
            }
            if (parity != PARITY_NONE) {
                throw new IllegalArgumentException("unsupported parity " + parity);
            }
            // line coding: rate (4 bytes, little endian), char format (0: 1 stop bit), parity (0: none), data bits
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    0, 0, (byte) dataBits
            };
            UsbDeviceConnection c = openConnection();
            int sent = c.controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0,
                    usbInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS);
            if (sent < 0) {
                throw new IOException("setting line coding failed: " + sent);
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            UsbDeviceConnection c;
            UsbRequest request;
            synchronized (this) {
                c = openConnection();
                request = readRequest;
            }
            int packetSize = readEndpoint.getMaxPacketSize();
            int length = packetSize > 0 ? Math.min(dest.length, packetSize) : dest.length;
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, length);
            if (!request.queue(buffer)) {
                throw new IOException("reading from the device failed");
            }
            UsbRequest done;
            if (timeoutMillis > 0) {
                try {
                    done = c.requestWait(timeoutMillis);
                } catch (TimeoutException e) {
                    request.cancel();
                    c.requestWait();
                    return 0;
                }
            } else {
                done = c.requestWait();
            }
            if (done == null) {
                throw new IOException("waiting for data from the device failed");
            }
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            UsbDeviceConnection c = openConnection();
            int offset = 0;
            while (offset < src.length) {
                int sent = c.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeoutMillis);
                if (sent <= 0) {
                    throw new IOException("writing to the device failed after " + offset + " of " + src.length + " bytes");
                }
                offset += sent;
            }
        }

        private synchronized UsbDeviceConnection openConnection() throws IOException {
            if (connection == null) {
                throw new IOException("port not open");
            }
            return connection;
        }
    }
}
