/*
 * Keeps device state in the "device.properties" property store: a play-on-device flag, and the
 * last device information sent, stored as Gson JSON. The stored information is read once at
 * construction into a cache, and the getters return that cache. saveDeviceInformation and
 * clearDevice keep the cache in step with the store. Saving the selected screen is passed through
 * to SelectedScreenService.
 */
package com.evbetia.player.app.service.device

import com.google.gson.Gson
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.service.content.ScreenEntity
import com.evbetia.player.app.service.content.SelectedScreenService
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.device.StoredDeviceInformation

class DeviceLocalStorage(
    private val appContext: IAppContext,
    private val selectedScreenService: SelectedScreenService
) : Loggable(), IDeviceLocalStorage {

    private val gson = Gson()

    private val storageName = "device.properties"
    private val devicePropertyStore: IPropertyStore = appContext.createPropertyStore(storageName)

    private val storedDeviceInfoKey = "stored_device_info"
    /**
     * Filled during construction, so devicePropertyStore and storedDeviceInfoKey must be declared
     * above this line, because property initializers run in declaration order.
     */
    private var cachedDeviceInformation: StoredDeviceInformation? = readDeviceInfoFromStorage()

    override val playOnDeviceSent: Boolean
        get() = devicePropertyStore.getBoolean("play_on_device_sent", true)

    override fun setPlayOnDeviceSent(value: Boolean) {
        devicePropertyStore.putBoolean("play_on_device_sent", value)
    }

    override fun saveSelectedScreen(screenEntity: ScreenEntity?) {
        selectedScreenService.saveSelectedScreen(screenEntity)
    }

    /**
     * Compares against a fresh read from the store rather than the cache, using
     * StoredDeviceInformation equality, and writes only when the two differ. Store and cache are
     * updated together.
     */
    override fun saveDeviceInformation(deviceId: String?) {
        val deviceInformation = getCurrentDeviceInfo(deviceId)

        if (deviceInformation != readDeviceInfoFromStorage()) {
            logInfo("saveDeviceInformation: $deviceInformation")
            devicePropertyStore.putString(storedDeviceInfoKey, gson.toJson(deviceInformation))
            cachedDeviceInformation = deviceInformation
        }
    }

    /**
     * Builds a snapshot from the current player info and user. With no user, the company key and
     * login name are null.
     */
    override fun getCurrentDeviceInfo(deviceId: String?): StoredDeviceInformation {
        val playerInfo = appContext.playerInfo
        val user = appContext.userService.user
        val playerVersion = playerInfo.playerVersion
        val osVersion = playerInfo.osVersion
        val companyKey = user?.companyKey
        val loginName = user?.loginName
        val playerName = playerInfo.playerName
        return StoredDeviceInformation(deviceId, playerVersion, osVersion, companyKey, loginName, playerName)
    }

    /**
     * Removes the stored information and empties the cache, so getStoredDeviceId returns null
     * afterwards. The play-on-device flag and the selected screen are left as they are.
     */
    override fun clearDevice() {
        devicePropertyStore.remove("screeenkey")
        devicePropertyStore.remove(storedDeviceInfoKey)
        cachedDeviceInformation = null
    }

    private fun readDeviceInfoFromStorage(): StoredDeviceInformation? {
        val storedDeviceInfo = devicePropertyStore.getString(storedDeviceInfoKey)
        logTrace("storedDeviceInfo: $storedDeviceInfo")
        // A missing or blank JSON string counts as no stored information.
        return if (storedDeviceInfo.isNullOrBlank()) {
            null
        } else {
            gson.fromJson(storedDeviceInfo, StoredDeviceInformation::class.java)
        }
    }

    override fun getStoredDeviceInformation() = cachedDeviceInformation
    override fun getStoredDeviceId() = cachedDeviceInformation?.deviceId
}
