/*
 * The device details that analytics events carry.
 */
package com.evbetia.player.app.analytics

interface DeviceInfoProvider {
    fun getOsName(): String
    fun getOsVersion(): String
    fun getDeviceModel(): String
}
