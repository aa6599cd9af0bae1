/*
 * Grants access to a USB device by writing the device into a USB settings file, then using root
 * commands to copy that file over the per-user USB device manager file in /data/system and give it
 * system ownership. reboot also runs through RootUtil as root.
 */
package com.evbetia.player.app.serialevents

import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log

class UsbPermissionRetriever(private val context: Context) {

    fun grantUSBPermission(usbDevice: UsbDevice) {
        Log.i("USB_PERMISSION", "USB Manager reporting no permission to reader.")

        val device = PermissionUtil.DeviceFilter(usbDevice)
        writeSettingsFile(device)
    }

    fun reboot() {
        RootUtil.executeAsRoot("reboot")
    }

    /**
     * The order of the three steps matters. The cp reads the file under /sdcard, so
     * writeSettingsLocked has to write it first. The chown must run after the copy so that the
     * copied file ends up owned by system.
     */
    private fun writeSettingsFile(device: PermissionUtil.DeviceFilter) {
        PermissionUtil.writeSettingsLocked(context.applicationContext, device)
        RootUtil.executeAsRoot("cp /sdcard/Android/data/com.example.usbdefault/files/usb_device_manager.xml /data/system/users/0/usb_device_manager.xml")
        RootUtil.executeAsRoot("chown system:system /data/system/users/0/usb_device_manager.xml")
    }
}
