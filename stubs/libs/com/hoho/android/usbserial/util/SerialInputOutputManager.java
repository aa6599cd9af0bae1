/*
 * Stand-in for usb-serial-for-android's SerialInputOutputManager (com.hoho.android.usbserial),
 * which no registry here serves. Once started, one thread reads the port and hands each chunk to
 * the listener, another writes what writeAsync queued; an I/O failure while running stops both
 * and is reported through onRunError.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialInputOutputManager {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private static final int READ_BUFFER_SIZE = 4096;

    private final UsbSerialPort port;
    private final Listener listener;
    private final LinkedBlockingQueue<byte[]> pendingWrites = new LinkedBlockingQueue<>();
    private volatile int readTimeout = 0;
    private volatile int writeTimeout = 0;
    private volatile boolean running = false;
    private Thread writer;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /** Milliseconds one read waits for data; 0 waits until data comes. */
    public void setReadTimeout(int timeoutMillis) {
        readTimeout = timeoutMillis;
    }

    /** Milliseconds one write may take; 0 waits until it is done. */
    public void setWriteTimeout(int timeoutMillis) {
        writeTimeout = timeoutMillis;
    }

    /** Queues the bytes; the writer thread sends them in the order queued. */
    public void writeAsync(byte[] data) {
        pendingWrites.add(data.clone());
    }

    public synchronized void start() {
        if (running) {
            throw new IllegalStateException("already started");
        }
        running = true;
        writer = new Thread(this::writeLoop, "SerialInputOutputManager-write");
        writer.start();
        new Thread(this::readLoop, "SerialInputOutputManager-read").start();
    }

    /** Stops both threads; the reader ends once its pending read returns (closing the port ends it). */
    public synchronized void stop() {
        running = false;
        if (writer != null) {
            writer.interrupt();
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            while (running) {
                int length = port.read(buffer, readTimeout);
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    private void writeLoop() {
        try {
            while (running) {
                port.write(pendingWrites.take(), writeTimeout);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        synchronized (this) {
            if (!running) {
                return;
            }
            stop();
        }
        listener.onRunError(e);
    }
}
