/*
 * A singleton that finds a USB serial device matching the vendor and product ids stored in
 * SharedStore, gets permission for it, and opens its first port. It then turns incoming text lines
 * into calls to the EventsHandler. tryToListenDevice drives the flow: probe drivers, pick the
 * match, then either open the port at once or request permission. The permission request uses a
 * root grant followed by a reboot, and/or the system dialog, whose broadcast result opens the
 * port. The port and I/O manager fields are shared by the opening code, the data listener,
 * sendCommand and closeConnections.
 */
package com.evbetia.player.app.serialevents;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel;
import com.evbetia.player.util.AndroidUtil;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

/**
 * Class SerialEventsManager is responsible for creating USB connection to Serial events device
 * and pass signals from that device to the EventsHandler
 */
public class SerialEventsManager extends Loggable {
    /**
     * Created on the first getInstance call. Later calls return the same object and ignore their
     * context argument.
     */
    private static SerialEventsManager instance = null;

    private final Context context;
    private final SharedStore sharedStore;
    private final UsbManager usbManager;
    private static final String USB_PERMISSION_ACTION = "USB_PERMISSION_ACTION";
    private UsbSerialDriver usbSerialDriver;
    private UsbSerialPort usbSerialPort;
    private UsbDevice usbDevice;
    private SerialInputOutputManager usbIoManager;
    /**
     * Holds received text that does not yet form a complete line, carried across onNewData calls.
     */
    private String readBuffer = "";

    /**
     * Resolved through Koin on the first getValue() call, so only when data actually arrives.
     */
    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    private SerialEventsManager(Context context) {
        this.context = context;
        sharedStore = AppContext.getInstance().getSharedStore();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        logInfo("USBmanager : " + usbManager);
    }

    public static SerialEventsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SerialEventsManager(context);
        }

        return instance;
    }

    /**
     * tries to find USB device to open connection and listen signals
     */
    public void tryToListenDevice() {
        // Starts from the library's default vendor/product table and maps two extra id pairs to
        // ProlificSerialDriver, so those devices are also probed.
        ProbeTable customTable = UsbSerialProber.getDefaultProbeTable();

        // Prolific devices support
        customTable.addProduct(0x067b, 0x23d3, ProlificSerialDriver.class);
        customTable.addProduct(0x1a86, 0x7523, ProlificSerialDriver.class);

        UsbSerialProber prober = new UsbSerialProber(customTable);

        List<UsbSerialDriver> availableDrivers = getAvailableDrivers(prober);

        if (availableDrivers.isEmpty()) {
            logInfo("availableDrivers.isEmpty()");
            return;
        }

        Integer vendorId = sharedStore.getPrefSerialEventsVendorId();
        Integer productId = sharedStore.getPrefSerialEventsProductId();

        logInfo("looking device with vendorId: " + vendorId +
                " and productId: " + productId);

        // The first driver whose device matches both stored ids wins. The loop variable shadows
        // the field, hence the explicit this.
        for (UsbSerialDriver usbSerialDriver : availableDrivers) {
            logInfo("found device with vendorId: " + usbSerialDriver.getDevice().getVendorId() +
                    " and productId: " + usbSerialDriver.getDevice().getProductId());

            if (usbSerialDriver.getDevice().getVendorId() == vendorId &&
                    usbSerialDriver.getDevice().getProductId() == productId) {

                this.usbSerialDriver = usbSerialDriver;
                this.usbDevice = usbSerialDriver.getDevice();
                break;
            }
        }

        // Null fields here mean no matching device has been selected, so there is nothing to open.
        if (usbSerialDriver == null || usbDevice == null) {
            logInfo("Didn't find usb device - stop");
            return;
        }

        // Only the driver's first port is used.
        usbSerialPort = usbSerialDriver.getPorts().get(0);

        if (usbDevice == null || usbSerialPort == null) {
           return;
        }

        // With permission already held, the port opens at once. Otherwise opening waits for the
        // broadcast receiver.
        if (usbManager.hasPermission(usbDevice)) {
            logInfo("usb permission is granted");
            sendOpenSignal();
        } else {
            logInfo("No usb permission. Requesting permission");
            // The root grant is tried only while this vendor/product pair is not yet recorded in
            // SharedStore, because a successful grant records it. The dialog request follows
            // either way.
            if (!AppContext.getInstance().getSharedStore()
                    .isUsbDevicePermissionGranted(usbDevice.getVendorId(), usbDevice.getProductId())) {
                logInfo("Requesting permission with root");
                requestPermissionWithRoot();
            }

            logInfo("Requesting permission with intent");
            requestPermissionWithIntent();
        }
    }

    /**
     * Method to get USB drivers
     * @param usbSerialProber object to request UsbManager
     * @return list of available USB drivers
     */
    private List<UsbSerialDriver> getAvailableDrivers(UsbSerialProber usbSerialProber) {
        // On failure the empty list is returned, which tryToListenDevice treats as no device
        // present.
        List<UsbSerialDriver> result = Collections.emptyList();

        try {
            result = usbSerialProber.findAllDrivers(usbManager);
        } catch (Exception e) {
            logError("Cannot receive usb drivers from UsbManager");
        }

        return result;
    }

    /**
     * Method to request permission with android request dialog.
     */
    private void requestPermissionWithIntent() {
        IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);

        // A new receiver is registered on each call. Being not exported, it only gets broadcasts
        // from this app, matching the package-bound PendingIntent.
        androidx.core.content.ContextCompat.registerReceiver(context, getUsbPermissionBroadcastReceiver(), filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
        // The system shows its dialog and then fires the PendingIntent, with the result in
        // EXTRA_PERMISSION_GRANTED.
        usbManager.requestPermission(usbDevice, getUsbPermissionPendingIntent(context));
    }

    /**
     * Method to request permission using Linux Root permissions
     * @return true if action succeed, false otherwise
     */
    private boolean requestPermissionWithRoot() {
        try {
            // The pair is recorded only after grantUSBPermission returns without throwing, and the
            // device reboot comes after that. Any exception is logged and yields false.
            final UsbPermissionRetriever usbPermissionRetriever = new UsbPermissionRetriever(context);
            usbPermissionRetriever.grantUSBPermission(usbDevice);

            AndroidAppContext.getInstance().getSharedStore()
                    .saveUsbDevicePermissionDevice(usbDevice.getVendorId(), usbDevice.getProductId());

            usbPermissionRetriever.reboot();

            return true;
        } catch (Exception e) {
            logError("Can not request permission using Root for the device", e);
            return false;
        }
    }


    /**
     * Method to close all opened before connections
     */
    public void closeConnections() {
        // Both fields are set only after sendOpenSignal got as far as creating the manager. The
        // reader is stopped before the port it reads is closed.
        if (usbSerialPort != null && usbIoManager != null) {
            try {
                usbIoManager.stop();
                usbSerialPort.close();
            } catch (Exception e) {
                logError( "closeConnections error: ", e);
            }
        }
    }

    private PendingIntent getUsbPermissionPendingIntent(Context context) {
        // Setting the package keeps the broadcast inside this app, where the not-exported receiver
        // can get it.
        return PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION_ACTION).setPackage(context.getPackageName()), AndroidUtil.addMutableFlag(0));
    }

    private BroadcastReceiver getUsbPermissionBroadcastReceiver() {
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                logInfo("received permission");

                if (USB_PERMISSION_ACTION.equals(action)) {
                    // A missing extra counts as denied.
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    if (granted) {
                        sendOpenSignal();
                    } else {
                        logError("getUsbPermissionBroadcastReceiver, usb permission not granted");
                    }
                }
            }
        };
    }

    /**
     * Method which opens the serial port of the device and starts listening events from device
     */
    private void sendOpenSignal() {
        // Any exception while opening or configuring is logged. If it happens before the manager
        // is created, usbIoManager keeps its previous value, so sendCommand and closeConnections
        // behave as before.
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);

        try {
            usbSerialPort.open(connection);
            // 115200 baud, 8 data bits, 1 stop bit, no parity. The device must use the same
            // settings.
            usbSerialPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

            usbIoManager = new SerialInputOutputManager(usbSerialPort, getListener());

            usbIoManager.setReadTimeout(500);
            usbIoManager.setWriteTimeout(500);

            // Reading runs on the manager's own thread, which calls the listener's onNewData and
            // onRunError.
            usbIoManager.start();

            logInfo("start to listen signals");
        } catch (Exception e) {
            logError("sendOpenSignal exception: ", e);
        }
    }

    /**
     * Method to get Listener for Serial Events
     * @return listener which listens for events from output device
     */
    private SerialInputOutputManager.Listener getListener() {
        return new SerialInputOutputManager.Listener() {
            public void onNewData(final byte[] data) {
                // A line can arrive split over several calls, so text is appended to readBuffer
                // and split only on whole lines.
                String newText = new String(data, Charset.forName("US-ASCII"));

                readBuffer += newText;
                // The loop emits one event per complete line. For example, a buffer of
                // "A[B]C\r\nX" gives newEvent "A[B]C" (trim drops the "\r"), sends "A[B]C" and
                // then "AB", and leaves "X" in the buffer to wait for the rest of its line.
                while (readBuffer.length() > 0 && readBuffer.contains("\r\n")) {
                    String newEvent = readBuffer.substring(0, readBuffer.indexOf("\n")).trim();

                    // This logs the whole buffer, not just the extracted event.
                    logInfo("get new Signal: " + readBuffer);
                    // The event is the first line, without its line ending.
                    eventsHandler.getValue().onEvent(Collections.singletonList(newEvent));
                    String newMessageText = newEvent;
                    int indexOpenSquareBracket = newMessageText.indexOf("[");
                    int indexCloseSquareBracket = newMessageText.indexOf("]");

                    // only messages with a bracketed part get the stripped variant
                    if (indexOpenSquareBracket >= 0 && indexCloseSquareBracket > indexOpenSquareBracket) {
                        // This keeps the text before "[" plus the text inside the brackets. For
                        // example, "A[B]C" becomes "AB".
                        String newTextWithoutSquareBrackets = newMessageText.substring(0, indexOpenSquareBracket) +
                                newMessageText.substring(indexOpenSquareBracket + 1, indexCloseSquareBracket);

                        eventsHandler.getValue().onEvent(Collections.singletonList(newTextWithoutSquareBrackets));
                    }

                    // Drops the consumed line together with its "\n".
                    readBuffer = readBuffer.substring(readBuffer.indexOf("\n") + 1);
                }
            }

            @Override
            public void onRunError(Exception e) {
                // Read errors are only logged; nothing here restarts listening.
                logError("SerialInputOutputManager, onRunError: ", e);
            }
        };
    }

    /**
     * Method to send command to USB device
     * @param additionalParameters command to send to USB device
     */
    public void sendCommand(List<TouchOpenApplicationAdditParamsModel> additionalParameters) {
        // An empty list does nothing. Only the first parameter's value is sent.
        if (additionalParameters.size() > 0) {
            byte[] messageBytes = additionalParameters.get(0).getValue().getBytes(Charset.forName("US-ASCII"));

            try {
                if (usbIoManager != null) {
                    logInfo("Sending command: " + new String(messageBytes));

                    // Both writes are queued, the text and then "\r\n", so a value "PING" reaches
                    // the device as "PING\r\n".
                    usbIoManager.writeAsync(messageBytes);

                    logInfo("Sending \\r\\n");
                    byte[] newLineMesageAsBytes = "\r\n".getBytes(Charset.forName("US-ASCII"));

                    usbIoManager.writeAsync(newLineMesageAsBytes);
                } else {
                    logWarning("Can not send command. UsbIoManager is null");
                }
            } catch (Exception e) {
                logError("Can not send command. Exception occurs: ", e);
            }
        }
    }
}
