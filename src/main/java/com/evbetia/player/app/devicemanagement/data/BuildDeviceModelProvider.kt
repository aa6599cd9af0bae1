/*
 * Works out which DeviceModel the device is by lowercasing Build.MANUFACTURER, BRAND and MODEL and
 * checking them for known substrings in a fixed order. It returns null when no substring matches.
 */
package com.evbetia.player.app.devicemanagement.data

import android.os.Build
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import java.util.Locale

/**
 * A [DeviceModelProvider] which uses static properties defined in [android.os.Build] class.
 *
 * The implementation relies solely on the build information reported by the device.
 */
class BuildDeviceModelProvider : DeviceModelProvider {

    /**
     * Null build fields are dropped. Locale.US keeps lowercasing the same whatever the device
     * locale is set to.
     */
    override fun deviceModel() = sequenceOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL)
        .filterNotNull()
        .map { it.lowercase(Locale.US) }
        .toList()
        .let { properties ->
            when {
                // The first matching branch wins, so a device whose properties contain both
                // "amazon" and "sony" is reported as AMAZON.
                properties.any { it.contains("amazon") || it.contains("aft") } -> DeviceModel.AMAZON
                // Two different substrings map to MINIX here, just as "realtek" and "droidlogic"
                // both map to GENIATECH below.
                properties.any { it.contains("rockchip") } -> DeviceModel.MINIX
                properties.any { it.contains("minix") } -> DeviceModel.MINIX
                properties.any { it.contains("sony") } -> DeviceModel.SONY
                properties.any { it.contains("philips") } -> DeviceModel.PHILIPS
                properties.any { it.contains("qbic") } -> DeviceModel.QBIC
                properties.any { it.contains("tcl") } -> DeviceModel.TCL
                properties.any { it.contains("realtek") } -> DeviceModel.GENIATECH
                properties.any { it.contains("droidlogic") } -> DeviceModel.GENIATECH
                else -> null
            }
        }
}
