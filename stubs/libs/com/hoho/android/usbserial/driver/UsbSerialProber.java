/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here serves:
 * finds the attached USB devices (UsbManager.getDeviceList) that a probe table has a driver for.
 * The default table knows the Prolific PL2303 ids (067b:2303).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    public static ProbeTable getDefaultProbeTable() {
        // The default table holds only this one PL2303 id pair, whereas the library's default
        // table also lists FTDI, CP21xx, CH34x, CDC-ACM and further Prolific ids.
        return new ProbeTable().addProduct(0x067b, 0x2303, ProlificSerialDriver.class);
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(getDefaultProbeTable());
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    /** A new driver for the device, or null when the table has none for its ids. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device);
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can not create " + driverClass.getName(), e);
        }
    }
}
