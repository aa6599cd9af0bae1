/*
 * Finds a USB serial device whose vendor and product ids match the ones kept in the shared store,
 * asks for USB permission, and once it is granted opens the device's first port and reads text
 * lines from it. A lazily created singleton holds the driver, device, port and I/O manager as
 * shared state. tryToListenDevice fills in the driver, device and port, then registers the
 * permission receiver. The receiver calls sendOpenSignal, which creates usbIoManager, and
 * closeConnections stops it. The listener gathers incoming ASCII text in readBuffer, splits it
 * into lines and passes each line, plus a variant with its brackets removed, to EventsHandler.
 */
package com.evbetia.player.app.nexmosphere;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

public class NexmosphereManager extends Loggable {

    /**
     * The same action string is used for the PendingIntent and for the IntentFilter, so the
     * permission reply reaches the receiver registered in tryToListenDevice.
     */
    private static final String USB_PERMISSION_ACTION = "USB_PERMISSION_ACTION";

    private static NexmosphereManager instance = null;

    private Context context;
    private UsbSerialDriver usbSerialDriver;
    private UsbSerialPort usbSerialPort;
    private UsbDevice usbDevice;
    private SerialInputOutputManager usbIoManager;
    private final UsbManager usbManager;
    private final SharedStore sharedStore;

    /**
     * Holds received text that does not yet end in a line break. It persists across onNewData
     * calls, so a line split over several USB reads is joined before it is dispatched.
     */
    private String readBuffer = "";

    /**
     * Created on the first call from the application-wide context and reused after that.
     */
    public static NexmosphereManager getInstance() {
        if (instance == null) {
            instance = new NexmosphereManager(AndroidAppContext.getInstance().getContext());
        }
        return instance;
    }

    public NexmosphereManager(Context context) {
        this.context = context;
        this.sharedStore = AppContext.getInstance().getSharedStore();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void tryToListenDevice() {
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        if (availableDrivers.isEmpty()) {
            logInfo("availableDrivers.isEmpty()");
            return;
        }

        final Integer vendorId = sharedStore.getPrefNexmosphereVendorId();
        final Integer productId = sharedStore.getPrefNexmosphereProductId();
        logInfo("looking device with vendorId: " + vendorId + " and productId: " + productId);

        for (UsbSerialDriver item : availableDrivers) {
            logInfo("found device with vendorId: " + item.getDevice().getVendorId() + " and productId: " + item.getDevice().getProductId());
            // The stored Integer ids are unboxed for this comparison, so they compare by value.
            // The first driver matching both ids wins.
            if (item.getDevice().getVendorId() == vendorId && item.getDevice().getProductId() == productId) {
                usbSerialDriver = item;
                usbDevice = usbSerialDriver.getDevice();
                break;
            }
        }

        // Only a match sets these fields; without one, no permission is requested and nothing is
        // opened.
        if (usbSerialDriver == null || usbDevice == null) {
            logInfo("Didn't find usb device - stop");
            return;
        }

        // Only the device's first port is ever used.
        usbSerialPort = usbSerialDriver.getPorts().get(0);

        if (usbDevice == null || usbSerialPort == null) {
            return;
        }

        // The receiver is registered before the request so that the asynchronous permission reply
        // has somewhere to go.
        IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
        context.registerReceiver(getUsbPermissionBroadcastReceiver(), filter);
        usbManager.requestPermission(usbDevice, getUsbPermissionPendingIntent(context));
    }

    public void closeConnections() {
        // usbIoManager is set only after sendOpenSignal has opened the port, so ports that were
        // never opened are skipped here.
        if (usbSerialPort != null && usbIoManager != null) {
            try {
                usbIoManager.stop();
                usbSerialPort.close();
            } catch (Exception exception) {
                logError("closeConnections error: ", exception);
            }
        }
    }

    private PendingIntent getUsbPermissionPendingIntent(Context context) {
        Intent intent = new Intent(USB_PERMISSION_ACTION);
        // The system adds EXTRA_PERMISSION_GRANTED to this broadcast when the user answers the
        // permission request.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private BroadcastReceiver getUsbPermissionBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (USB_PERMISSION_ACTION.equals(action)) {
                    // A reply without the extra counts as denied.
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                            false);
                    if (granted) {
                        sendOpenSignal();
                    } else {
                        logError("getUsbPermissionBroadcastReceiver, usb permission not granted");
                    }
                }
            }
        };
    }

    private void sendOpenSignal() {
        // Runs only after permission is granted and relies on usbDevice and usbSerialPort set by
        // tryToListenDevice. If open or setParameters throws, the error is logged and usbIoManager
        // stays null.
        final UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        try {
            usbSerialPort.open(usbDeviceConnection);
            // 115200 baud, 8 data bits, 1 stop bit, no parity.
            usbSerialPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            usbIoManager = new SerialInputOutputManager(usbSerialPort, getListener());
            // start runs the read loop on its own thread, which delivers data and errors to the
            // listener below.
            usbIoManager.start();
            logInfo("start to listen signals");
        } catch (Exception exception) {
            logError("sendOpenSignal exception: ", exception);
        }
    }

    private SerialInputOutputManager.Listener getListener() {
        return new SerialInputOutputManager.Listener() {
            @Override
            public void onRunError(Exception e) {
                logError("SerialInputOutputManager, onRunError: ", e);
            }

            @Override
            public void onNewData(final byte[] data) {
                final String newData = new String(data, Charset.forName("US-ASCII"));
                readBuffer += newData;
                // A line is complete only once "\r\n" is present. For example, the buffer "A\r\nB"
                // dispatches "A" and keeps "B" for the next read.
                while (readBuffer.length() > 0 && readBuffer.contains("\r\n")) {
                    // The text is cut at the first "\n", and trim then strips the trailing "\r"
                    // along with any spaces.
                    final String signal = readBuffer.substring(0, readBuffer.indexOf("\n")).trim();
                    logInfo("get new Signal: " + signal);
                    EventsHandler.getInstance().onEvent(Collections.singletonList(signal));

                    // Also report the signal with the opening bracket removed and everything from the closing bracket on dropped
                    final String originalText = signal;
                    int firstIndex = originalText.indexOf("[");
                    int lastIndex = originalText.indexOf("]");

                    // For example, "X[abc]d" has firstIndex 1 and lastIndex 5, giving "X" + "abc"
                    // = "Xabc". Lines without a "[" followed later by a "]" send only the original
                    // line.
                    if (firstIndex >= 0 && lastIndex > firstIndex) {
                        final String testText = originalText.substring(0, firstIndex) +
                                originalText.substring(firstIndex + 1, lastIndex);
                        EventsHandler.getInstance().onEvent(Collections.singletonList(testText));
                    }
                    // Drops the dispatched line, including its "\n", so the loop moves on to the
                    // next buffered line.
                    readBuffer = readBuffer.substring(readBuffer.indexOf("\n") + 1);
                }
            }
        };
    }
}
