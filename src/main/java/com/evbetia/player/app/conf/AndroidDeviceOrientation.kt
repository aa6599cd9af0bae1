/*
 * Maps configured orientation strings to constants and turns the software orientations into a view
 * rotation in degrees.
 */
package com.evbetia.player.app.conf

enum class AndroidDeviceOrientation(val value: String) {
    SENSOR("Sensor"),
    LANDSCAPE("Landscape"),
    PORTRAIT("Portrait"),
    REVERSE_LANDSCAPE("ReverseLandscape"),
    REVERSE_PORTRAIT("ReversePortrait"),
    SOFTWARE_PORTRAIT("SoftwarePortrait"),
    SOFTWARE_REVERSE_LANDSCAPE("SoftwareReverseLandscape"),
    SOFTWARE_REVERSE_PORTRAIT("SoftwareReversePortrait");

    companion object {
        @JvmStatic
        fun getOrientation(orientation: String?): AndroidDeviceOrientation {
            // Matching is exact and case-sensitive: null, unknown or differently cased strings
            // like "portrait" all fall back to SENSOR.
            return entries.find { it.value == orientation } ?: SENSOR
        }

        @JvmStatic
        fun getViewRotation(orientation: AndroidDeviceOrientation): Int {
            // Only the three SOFTWARE_ constants give a nonzero angle. Hardware ones such as
            // LANDSCAPE return 0 and leave the view unrotated.
            return when (orientation) {
                SOFTWARE_PORTRAIT -> 90
                SOFTWARE_REVERSE_LANDSCAPE -> 180
                SOFTWARE_REVERSE_PORTRAIT -> 270
                else -> 0
            }
        }

    }
}
