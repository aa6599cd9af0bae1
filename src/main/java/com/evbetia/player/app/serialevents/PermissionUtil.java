/*
 * DeviceFilter copies a UsbDevice's ids, class codes and names when it is constructed.
 * writeSettingsLocked turns one filter into a settings document with a single preference, which
 * ties that usb-device entry to this app's package name and replaces whatever the file held
 * before. The write is synchronized on the class, so concurrent callers take turns. Every failure
 * is logged instead of thrown, which leaves callers no return value to check.
 */
package com.evbetia.player.app.serialevents;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes a USB settings file (usb_device_manager.xml) that makes this app the default handler of a
 * device, so that it is granted access to it without a dialog. UsbPermissionRetriever copies the file
 * into the system folder as root.
 */
public class PermissionUtil {
    private static final String TAG = "PermissionUtil";
    /**
     * A fixed absolute path on shared storage; writeSettingsLocked creates the folder when it is
     * needed.
     */
    static final File SETTINGS_FILE = new File("/sdcard/Android/data/com.example.usbdefault/files/usb_device_manager.xml");

    /** The device attributes the USB settings match on. */
    public static class DeviceFilter {
        public final int vendorId;
        public final int productId;
        public final int deviceClass;
        public final int deviceSubclass;
        public final int deviceProtocol;
        public final String manufacturerName;
        public final String productName;
        public final String serialNumber;

        /**
         * Every attribute is read once into final fields, so the filter does not change after it
         * is built.
         */
        public DeviceFilter(UsbDevice device) {
            vendorId = device.getVendorId();
            productId = device.getProductId();
            deviceClass = device.getDeviceClass();
            deviceSubclass = device.getDeviceSubclass();
            deviceProtocol = device.getDeviceProtocol();
            manufacturerName = device.getManufacturerName();
            productName = device.getProductName();
            String serial = null;
            try {
                serial = device.getSerialNumber();
            } catch (SecurityException e) {
                // no permission yet to read it
            }
            // Stays null when reading was refused; the written entry then has no serial-number
            // attribute.
            serialNumber = serial;
        }
    }

    public static synchronized void writeSettingsLocked(Context context, DeviceFilter filter) {
        File dir = SETTINGS_FILE.getParentFile();
        // A failed mkdirs only logs a warning. The open below then fails, and the catch logs that
        // failure.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
        // Opening the stream truncates any existing file, and try-with-resources closes it even
        // when serializing throws.
        try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "utf-8");
            serializer.startDocument(null, true);
            serializer.startTag(null, "settings");
            serializer.startTag(null, "preference");
            // The package name comes from the passed context.
            serializer.attribute(null, "package", context.getPackageName());
            serializer.startTag(null, "usb-device");
            // Ids are written as decimal text; for example, vendor id 0x1234 becomes "4660".
            serializer.attribute(null, "vendor-id", Integer.toString(filter.vendorId));
            serializer.attribute(null, "product-id", Integer.toString(filter.productId));
            serializer.attribute(null, "class", Integer.toString(filter.deviceClass));
            serializer.attribute(null, "subclass", Integer.toString(filter.deviceSubclass));
            serializer.attribute(null, "protocol", Integer.toString(filter.deviceProtocol));
            // Names the device did not report are left out rather than written as empty values.
            if (filter.manufacturerName != null) {
                serializer.attribute(null, "manufacturer-name", filter.manufacturerName);
            }
            if (filter.productName != null) {
                serializer.attribute(null, "product-name", filter.productName);
            }
            if (filter.serialNumber != null) {
                serializer.attribute(null, "serial-number", filter.serialNumber);
            }
            serializer.endTag(null, "usb-device");
            serializer.endTag(null, "preference");
            serializer.endTag(null, "settings");
            // Closes any open tags and flushes the serializer, which has to happen before the try
            // block closes the stream.
            serializer.endDocument();
        } catch (Exception e) {
            Log.e(TAG, "cannot write " + SETTINGS_FILE, e);
        }
    }
}
