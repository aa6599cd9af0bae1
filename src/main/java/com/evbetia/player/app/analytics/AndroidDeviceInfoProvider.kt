/*
 * Provides OS name, version and model for analytics events. A null Build field becomes an empty
 * string.
 */
package com.evbetia.player.app.analytics

import android.os.Build

/** Device metadata of analytics events, read from [Build]. */
class AndroidDeviceInfoProvider : DeviceInfoProvider {
    override fun getOsName(): String = "Android"
    override fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""
    override fun getDeviceModel(): String = Build.MODEL ?: ""
}
