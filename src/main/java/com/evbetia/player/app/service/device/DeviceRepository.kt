/*
 * Talks to the server's device endpoints through Api. It registers or updates the device, reports
 * play start and stop, status, login and action results, and fetches the device to apply screen
 * and name changes. The local storage decides between registering, when no id is stored, and
 * updating, when the stored information differs from the current values. startScreenPlay,
 * stopScreenPlay and sendDeviceStatusAsync call sendRegisterOrUpdateIfRequired before their own
 * request. Network errors are caught and logged, never rethrown. mutex guards reads and writes of
 * storage and app state, and registerMutex serializes registration.
 */
package com.evbetia.player.app.service.device

import com.google.gson.Gson
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.service.content.ScreenEntity
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceVolumeProvider
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.device.Device
import com.evbetia.player.model.device.DeviceInfo
import com.evbetia.player.model.device.DeviceInfoDto
import com.evbetia.player.model.device.DeviceStatus
import com.evbetia.player.model.device.MDMAction
import com.evbetia.player.model.device.OsInfo
import com.evbetia.player.model.device.PlayerInfo
import com.evbetia.player.model.device.Screen
import com.evbetia.player.model.device.StoredDeviceInformation
import com.evbetia.player.model.retrofit.Api
import com.evbetia.player.util.logResponseException
import com.evbetia.player.util.time.TimeProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DeviceRepository(private val appContext: IAppContext, private val deviceStorage: IDeviceLocalStorage,
                       private val api: Api, private val deviceVolumeProvider: DeviceVolumeProvider? = null): Loggable(), IDeviceRepository {

    private val register = "/register"
    private val update = "/update"
    private val playOnDevice = "/playOnDevice"
    private val status = "/status"
    private val login = "/login"
    private val actionResult = "/actionResult"

    private val gson = Gson()

    /**
     * The last device returned by getDevice, used only to log when the server's device changes.
     */
    private var previousDevice : Device? = null

    /**
     * Guards short sections that touch storage or app state and is never held across an Api call.
     * Kotlin's Mutex is not reentrant, so a block holding it must not call code that locks it
     * again.
     */
    private val mutex = Mutex()

    // One register or update at a time: two callers that both find no stored id would register twice.
    private val registerMutex = Mutex()

    /**
     * Registers when no id is stored. Otherwise it sends an update only when the stored snapshot
     * differs from the current one. Both paths save the new information on success, so later calls
     * do nothing until something changes. A failed request saves nothing, so the next call tries
     * again.
     */
    override suspend fun sendRegisterOrUpdateIfRequired() = registerMutex.withLock {
        val storedDeviceId = mutex.withLock { deviceStorage.getStoredDeviceId() }

        if (storedDeviceId == null) {
            registerDevice()
        } else {
            val storedDeviceInformation = mutex.withLock { deviceStorage.getStoredDeviceInformation() }
            // The current snapshot is built with the stored id, so the device id alone can never
            // make the comparison fail.
            val currentDeviceInformation = mutex.withLock { deviceStorage.getCurrentDeviceInfo(deviceStorage.getStoredDeviceId()) }
            if (!isDeviceInfoUpToDate(storedDeviceInformation, currentDeviceInformation)) {
                sendUpdateDeviceAsync()
            }
        }
    }

    /**
     * Reports the screen key once per play start. The flag is set only after a successful call,
     * which stops repeats until startScreenPlay resets it. On failure the flag stays false, so a
     * later call sends again.
     */
    override suspend fun sendPlayOnDevice() {
        if (deviceStorage.playOnDeviceSent) {
            return
        }

        val url = appContext.getDeviceEndpointUrl(playOnDevice)
        val screenKey = mutex.withLock { appContext.playbackScreenKey }
        logTrace("playOnDevice. url:  $url deviceId: ${deviceStorage.getStoredDeviceId()} screenKey: $screenKey")

        try {
            val deviceInfoResponse = api.playOnDevice(url!!, deviceStorage.getStoredDeviceId(), screenKey).toModel()
            mutex.withLock { deviceStorage.setPlayOnDeviceSent(true) }

            logTrace("playOnDevice response: $deviceInfoResponse")

        } catch (ex:Exception) {
            logResponseException(ex, "Error during playOnDevice")
        }
    }
    /**
     * Always sends, without checking or changing the play-on-device flag.
     */
    override suspend fun sendStopPlayOnDevice() {
        val url = appContext.getDeviceEndpointUrl(playOnDevice)
        val deviceId = deviceStorage.getStoredDeviceId()
        logTrace("stop playOnDevice. url:  $url deviceId: $deviceId empty screenKey")
        try {
            val deviceInfoResponse = api.playOnDevice(url!!, deviceId, "null").toModel()
            logTrace("playOnDevice response: $deviceInfoResponse")
        } catch (ex:Exception) {
            logResponseException(ex, "Error during playOnDevice")
        }
    }



    override suspend fun sendDeviceStatusAsync() {
        sendRegisterOrUpdateIfRequired()
        val playerStatus = mutex.withLock { appContext.playerStatus }
        // Prefer server time; fall back to the local clock when it is not available
        val statusTimestamp = TimeProvider.serverCurrentTimeMillis().takeIf { it > 0L } ?: TimeProvider.currentTimeMillis()
        // A missing provider, or an exception while reading the volume, gives a null volume
        // instead of failing the whole status.
        val volumeLevel = runCatching { deviceVolumeProvider?.currentVolume() }.getOrNull()
        // hdmiStatus is the text of the "hdmiState" entry, or null when that entry is absent.
        // modified carries the timestamp in milliseconds as text.
        val deviceStatus = mutex.withLock {
            DeviceStatus(
                deviceId = deviceStorage.getStoredDeviceInformation()?.deviceId,
                mediaStatus = gson.toJson(playerStatus.downloadStatus.statusMap),
                hdmiStatus = playerStatus.hdmiStatus.statusMap["hdmiState"]?.toString(),
                volume = volumeLevel,
                modified = statusTimestamp.toString(),
                state = playerStatus.playState.name,
                playlistId = playerStatus.playlistKey,
                creativeId = playerStatus.creativeKey
            )
        }
        sendDeviceStatus(deviceStatus)
    }
    /**
     * Login needs both a stored device id and the user's company key. If either is null or empty,
     * it logs a warning and returns without a request. A non-success HTTP code is only logged.
     */
    override suspend fun sendDeviceLogin() {
        val deviceId = mutex.withLock { deviceStorage.getStoredDeviceId() }
        if (deviceId.isNullOrEmpty()) {
            logWarning("Skipping device login. DeviceId is null")
            return
        }

        val accountKey = appContext.userService.user?.companyKey
        if (accountKey.isNullOrEmpty()) {
            logWarning("Skipping device login. AccountKey is null")
            return
        }

        val url = appContext.getDeviceEndpointUrl(login)
        logTrace("device login. url: $url deviceId: $deviceId")

        try {
            val response = api.sendDeviceLogin(url!!, deviceId, accountKey)
            if (response.isSuccessful) {
                logTrace("device login response: ${response.code()}")
            } else {
                logWarning("device login failed. code: ${response.code()} message: ${response.message()}")
            }
        } catch (ex: Exception) {
            logResponseException(ex, "Error during device login")
        }
    }
    /**
     * Returns null when no id is stored or when any step throws. The steps run in a fixed order:
     * fetch the device, then apply its screen key, then its name.
     */
    override suspend fun requestDevice(screenChangeCallback: IScreenChangeCallback): Device? {

        try {
            val deviceId = deviceStorage.getStoredDeviceInformation()?.deviceId

            if (deviceId.isNullOrEmpty()) {
                logWarning("Skipping requesting device. DeviceId is null")
                return null
            }

            val device = getDevice()
            handleScreenKey(device, screenChangeCallback)
            saveDeviceNameIfChanged(device)
            return device
        } catch (ex: Exception) {
            logResponseException(ex, "Error during requesting device")
        }

        return null
    }

    override fun clearDevice() {
        logInfo("clearDevice")
        deviceStorage.clearDevice()
    }

    /**
     * Resets the flag before register or update, so sendPlayOnDevice reports this play even if an
     * earlier one was already sent.
     */
    override suspend fun startScreenPlay() {
        mutex.withLock { deviceStorage.setPlayOnDeviceSent(false) }
        sendRegisterOrUpdateIfRequired()
        sendPlayOnDevice()
    }

    override suspend fun stopScreenPlay() {
        sendRegisterOrUpdateIfRequired()
        sendStopPlayOnDevice()
    }

    override suspend fun sendActionResult(actionId: String?, action: String?, result: DeviceActionResult) {
        sendActionResult(MDMAction(actionId, action), result)
    }

    private suspend fun sendDeviceStatus(deviceStatus: DeviceStatus) {
        val url = appContext.getDeviceEndpointUrl(status)
        logTrace("sending device status. url: $url deviceStatus: ${gson.toJson(deviceStatus)}")

        try {
            val deviceStatusResponse = api.sendDeviceStatus(url!!, deviceStatus)
            logTrace("deviceStatus response : ${gson.toJson(deviceStatusResponse)}")

        } catch (ex:Exception) {
            logResponseException(ex, "Error during sending device status")
        }
    }

    /**
     * Success maps to "SUCCESS". Error and RequirePermission both map to "ERROR".
     */
    private suspend fun sendActionResult(action: MDMAction, result: DeviceActionResult) {
        val url = appContext.getDeviceEndpointUrl(actionResult)
        logTrace("sending mdm action result. url: $url action: ${action.action}")
        try {
            val response = api.sendActionResult(url!!, action.action, action.id, when (result) {
                is DeviceActionResult.Success -> "SUCCESS"
                is DeviceActionResult.Error, is DeviceActionResult.RequirePermission -> "ERROR"
            }, deviceStorage.getStoredDeviceId())
            logTrace("actionResult response : ${gson.toJson(response)}")

        } catch (ex:Exception) {
            logResponseException(ex, "Error during sending action result")
        }
    }

    /**
     * The server response replaces the stored information, so sendRegisterOrUpdateIfRequired sees
     * no difference next time unless values change again.
     */
    private suspend fun sendUpdateDeviceAsync() {
        val deviceInfo = mutex.withLock { getDeviceInfo() }
        val url = appContext.getDeviceEndpointUrl(update)
        logDebug("updating device. url:  $url deviceInfo: ${gson.toJson(deviceInfo)}")

        try {
            val device = api.updateDevice(url!!, deviceInfo)
            logDebug("device updated: $device")
            mutex.withLock { deviceStorage.saveDeviceInformation(device.id) }
        } catch (ex:Exception) {
            logError( "Error during updating device", ex)
            logResponseException(ex, "Error during updating device")
        }
    }

    private suspend fun registerDevice() {
        val deviceInfo = mutex.withLock { getDeviceInfo() }
        val url = appContext.getDeviceEndpointUrl(register)
        logTrace("registering device. url: $url deviceInfo: ${gson.toJson(deviceInfo)}")
        try {
            val device = api.registerDevice(url!!, deviceInfo)
            logTrace("device registered: $device")
            mutex.withLock { deviceStorage.saveDeviceInformation(device.id) }
        } catch (ex:Exception) {
            logResponseException(ex, "Error during registering device")
        }
    }

    /**
     * Missing stored information always counts as out of date, so it forces an update.
     */
    private fun isDeviceInfoUpToDate(storedDeviceInformation: StoredDeviceInformation?, currentDeviceInformation: StoredDeviceInformation?): Boolean {
        return storedDeviceInformation != null && storedDeviceInformation == currentDeviceInformation
    }

    /**
     * Callers hold mutex while this runs. The deviceId is the stored id, which is null before the
     * first registration, and the screen is the current playback screen key.
     */
    private fun getDeviceInfo(): DeviceInfo {
        val playerInfo = appContext.playerInfo
        val user = appContext.userService.user

        return DeviceInfo(
            deviceId = deviceStorage.getStoredDeviceId(),
            platformDeviceId = playerInfo.playerId,
            platformInternalId = appContext.androidId,
            playerName = playerInfo.playerName,
            operatingSystem = playerInfo.playerBrand,
            manufacturer = playerInfo.deviceBrand,
            model = playerInfo.deviceModel,
            rooted = playerInfo.isRooted,
            loginName = user?.loginName,
            customerKey = user?.companyKey,
            country = playerInfo.addressInfo,
            playerInfo = PlayerInfo(version = playerInfo.playerVersion, category = playerInfo.playerType),
            osInfo = OsInfo(type = playerInfo.osName, version = playerInfo.osVersion),
            screen = Screen(appContext.playbackScreenKey)
        )
    }

    /**
     * A response with both deviceName and enabled null is taken to mean the server no longer knows
     * the device. The local information is cleared, sendRegisterOrUpdateIfRequired then registers
     * anew because no id is stored, and the device is fetched once more. The second response is
     * returned even if it is still incomplete.
     */
    private suspend fun getDevice(): Device {
        val url = appContext.getDeviceEndpointUrl("")
        val deviceIdStoredInDeviceStorage = deviceStorage.getStoredDeviceInformation()
        var device = api.getDevice(url!!, deviceIdStoredInDeviceStorage?.deviceId)
        if (device.deviceName == null && device.enabled == null) {
            logError("device: $device Missing fields. Clearing device and sending register")
            mutex.withLock { clearDevice() }
            sendRegisterOrUpdateIfRequired()
            logWarning("requesting device once again")
            val deviceId = deviceStorage.getStoredDeviceInformation()
            device = api.getDevice(url, deviceId?.deviceId)
            logTrace("device response: $device")

        }

        mutex.withLock {
            if (device != previousDevice) {
                previousDevice = device
                logTrace("received updated device: $device")
            }
        }

        return device
    }

    /**
     * Acts only after play-on-device has been sent for the current play. When the server's screen
     * key differs from the current one, the new key is stored in the shared store. A null or empty
     * key clears the selected screen and stops playback. Any other key is saved together with its
     * name and starts playback. Both callbacks run on the main dispatcher.
     */
    private suspend fun handleScreenKey(device: Device, screenChangeCallback: IScreenChangeCallback) {
        if (!mutex.withLock { deviceStorage.playOnDeviceSent }) {
            logDebug("handleScreenKey ignored as playOnDevice was not send")
            return
        }
        
        val screenKey = mutex.withLock { device.screenKey }

        // Equal keys, including both being null, mean nothing changed.
        if (appContext.playbackScreenKey == screenKey) {
            return
        }

        logInfo("received new screen key: $screenKey")
        mutex.withLock { appContext.sharedStore.setScreenKey(screenKey) }
        if (screenKey.isNullOrEmpty()) {
            deviceStorage.saveSelectedScreen(null)
            withContext(Dispatchers.Main) {
                screenChangeCallback.stopScreen()
            }
        } else {
            saveSelectedScreen(ScreenEntity().apply {
                name = device.screenName
                key = device.screenKey
            })
            withContext(Dispatchers.Main) {
                screenChangeCallback.playScreen()
            }
        }
    }

    /**
     * A device with enabled == false keeps its current name, while a null enabled still allows the
     * update. A changed name is written to both playerInfo and the shared store.
     */
    private suspend fun saveDeviceNameIfChanged(device: Device) {
        mutex.withLock {
            if (device.enabled == false) return
            
            val oldDeviceName = appContext.playerInfo.playerName
            val deviceName = device.deviceName
            
            if (deviceName != oldDeviceName) {
                logInfo("deviceName changed. New value: $deviceName")
                appContext.playerInfo.playerName = deviceName
                appContext.sharedStore.setPlayerName(deviceName)
            }
        }
    }

    private suspend fun saveSelectedScreen(screenEntity: ScreenEntity?) {
        mutex.withLock { deviceStorage.saveSelectedScreen(screenEntity) }
    }
}

/**
 * Maps the API DTO to DeviceInfo field by field. A null screenKey gives a null screen rather than
 * a Screen without a key.
 */
internal fun DeviceInfoDto.toModel() = DeviceInfo(
    created = created,
    id = id,
    playerId = playerId,
    androidId = androidId,
    name = name,
    manufacture = manufacture,
    brand = brand,
    model = model,
    rooted = rooted,
    latitude = latitude,
    longitude = longitude,
    loginName = loginName,
    externalAddress = externalAddress,
    osInfo = osInfo,
    playerInfo = playerInfo,
    accountKey = accountKey,
    screen = screenKey?.let { Screen(it) }
)
