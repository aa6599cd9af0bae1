/*
 * Registers this player with a backend, keeps that registration current, reports playback status
 * and polls the backend for the screen the player should show. Each public entry point launches a
 * coroutine on a dispatcher that runs one task at a time. Most of them pass through
 * sendRegisterOrUpdateIfRequired, which registers when no device id is stored and sends an update
 * when the locally built DeviceInformation differs from the saved one. The device id and the last
 * registered snapshot are kept in a property store and mirrored in storedDeviceInformation, and a
 * Mutex guards shared fields and app-context reads. Polled screen keys are acted on only while the
 * play_on_device_sent flag is true; startScreenPlay clears it, and only a successful playOnDevice
 * call sets it again.
 */
package com.evbetia.player.app.service.device

import com.google.gson.Gson
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.service.content.ScreenEntity
import com.evbetia.player.app.service.content.SelectedScreenService
import com.evbetia.player.app.service.user.User
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.device.Device
import com.evbetia.player.model.device.DeviceInfo
import com.evbetia.player.model.device.DeviceInformation
import com.evbetia.player.model.device.DeviceStatus
import com.evbetia.player.model.device.OsInfo
import com.evbetia.player.model.device.PlayerInfo
import com.evbetia.player.model.device.Screen
import com.evbetia.player.model.retrofit.Api

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.koin.java.KoinJavaComponent

class DeviceService : Loggable(), IDeviceService {
    private val register = "/register"
    private val update = "/update"
    private val playOnDevice = "/playOnDevice"
    private val status = "/status"
    private val storedDeviceInfoKey = "stored_device_info"
    private val storageName = "device.properties"
    private val gson = Gson()
    private val appContext: IAppContext by KoinJavaComponent.inject(IAppContext::class.java)
    private val api: Api by KoinJavaComponent.inject(Api::class.java)
    private val selectedScreenService: SelectedScreenService by KoinJavaComponent.inject(SelectedScreenService::class.java)
    private val devicePropertyStore: IPropertyStore = appContext.createPropertyStore(storageName)
    /**
     * Persisted in the property store, so it survives restarts; it reads as true when never
     * stored, so on a fresh install handleScreenKey acts on screen keys before any startScreenPlay
     * call.
     */
    private var playOnDeviceSent: Boolean
        get() = devicePropertyStore.getBoolean("play_on_device_sent", true)
        set(value) = devicePropertyStore.putBoolean("play_on_device_sent", value)

    /**
     * Pause between polling requests, so the backend is asked about every 10 seconds.
     */
    internal val defaultRefreshDeviceInterval: Long = 10000L
    private var pullingScreenJob: Job? = null

    /**
     * Kotlin runs property initializers in declaration order, so this must stay below gson and
     * devicePropertyStore, which getStoredDeviceInformation uses.
     */
    private var storedDeviceInformation: DeviceInformation? = getStoredDeviceInformation()
    /**
     * Last status the backend accepted; it is used to skip sending an identical status again.
     */
    private var previousDeviceStatus: DeviceStatus? = null
    /**
     * Used only to log a device response when it differs from the previous one.
     */
    private var previousDevice: Device? = null
    private val mutex = Mutex()
    /**
     * A view of the IO pool that runs at most one of the launched blocks at a time, so queued work
     * starts in order; a block that suspends can still let another block run in between.
     */
    private val singleThreadDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Cancelling on the same serialized dispatcher means this runs after any earlier queued start
     * has assigned pullingScreenJob.
     */
    override fun stopScreenKeyPulling() {
        CoroutineScope(singleThreadDispatcher).launch {
            logTrace("stopScreenKeyPulling pullingScreenJob: $pullingScreenJob")
            pullingScreenJob?.cancel()
        }
    }

    override fun startScreenKeyPulling(
        screenChangeCallback: IScreenChangeCallback
    ) {
        // Stopping first keeps a repeated start from leaving two polling loops, because the queued
        // cancel runs before the new job is assigned.
        stopScreenKeyPulling()
        logTrace("startScreenKeyPulling")
        CoroutineScope(singleThreadDispatcher).launch {
            // The loop itself runs on the plain IO pool, so its long waits do not hold the
            // serialized dispatcher; only the job reference is assigned there.
            pullingScreenJob = CoroutineScope(Dispatchers.IO).launch {
                // Spreads the first request over 0 to 59 seconds so many players do not poll at
                // the same moment.
                delay(getRandomStartDelay())
                while (isActive) {
                    requestDevice(screenChangeCallback)
                    delay(defaultRefreshDeviceInterval)
                }
            }
        }
    }

    /**
     * Takes no lock itself; getDevice calls it while holding the mutex. With the id gone, the next
     * sendRegisterOrUpdateIfRequired registers the device again.
     */
    override fun clearDevice() {
        devicePropertyStore.remove(storedDeviceInfoKey)
        storedDeviceInformation = null
    }

    /**
     * Example: the saved snapshot has playerName "A" and the player is now named "B", so the
     * snapshots differ, an update is sent, and on success the new snapshot is saved so the next
     * check passes.
     */
    private suspend fun sendRegisterOrUpdateIfRequired() {
        if (storedDeviceInformation?.deviceId == null) {
            registerDevice()
        } else {
            val storedDeviceInfo = mutex.withLock { storedDeviceInformation }
            val currentDeviceInfo =
                mutex.withLock { getCurrentDeviceInfo(storedDeviceInformation?.deviceId) }
            if (!isDeviceInfoUpToDate(storedDeviceInfo, currentDeviceInfo)) {
                sendUpdateDeviceAsync()
            }
        }
    }

    override fun sendDeviceStatus() {
        CoroutineScope(singleThreadDispatcher).launch {
            sendDeviceStatusIfChangedAsync()
        }
    }


    /**
     * Clears the flag before registering and sending playOnDevice, so screen keys from polling are
     * ignored until the backend has accepted playOnDevice.
     */
    override fun startScreenPlay() {
        CoroutineScope(singleThreadDispatcher).launch {
            mutex.withLock {
                playOnDeviceSent = false
            }
            sendRegisterOrUpdateIfRequired()
            sendPlayOnDevice()
        }
    }

    internal suspend fun sendPlayOnDevice() {
        // A failed call leaves the flag false, so a later call tries again.
        if (playOnDeviceSent) {
            return
        }
        val url = appContext.getDeviceEndpointUrl(playOnDevice)
        val screenKey = mutex.withLock { appContext.playbackScreenKey }
        val deviceId = storedDeviceInformation?.deviceId
        logTrace("playOnDevice. url:  $url deviceId: $deviceId screenKey: $screenKey")
        try {
            val request = api.playOnDevice(url, deviceId, screenKey)
            mutex.withLock {
                playOnDeviceSent = true
            }
            logTrace("playOnDevice response: $request")
        } catch (e: Exception) {
            logError("Can not send playOnDevice", e)
        }
    }

    override fun sendDeviceUpdate() {
        CoroutineScope(singleThreadDispatcher).launch {
           sendRegisterOrUpdateIfRequired()
        }
    }

    /**
     * The download status map is sent as a JSON string. Sending depends on DeviceStatus equality
     * with the last accepted status, so an unchanged status costs no request.
     */
    internal suspend fun sendDeviceStatusIfChangedAsync() {
        sendRegisterOrUpdateIfRequired()
        val status = mutex.withLock { appContext.playerStatus }
        val deviceStatus = mutex.withLock {
            DeviceStatus(
                deviceId = storedDeviceInformation?.deviceId,
                downloadingStatus = gson.toJson(status.downloadStatus.statusMap),
                hdmi = status.hdmiStatus.statusMap["hdmiState"]?.toString(),
                playbackState = status.playState.name,
                playlistKey = status.playlistKey,
                creativeKey = status.creativeKey
            )
        }
        if (mutex.withLock { deviceStatus != previousDeviceStatus }) {
            sendDeviceStatus(deviceStatus)
        }
    }

    private suspend fun sendDeviceStatus(deviceStatus: DeviceStatus) {
        val url = appContext.getDeviceEndpointUrl(status)
        logDebug("sending device status. url: $url deviceStatus: ${gson.toJson(deviceStatus)}")
        try {
            val request = api.sendDeviceStatus(url, deviceStatus)
            logDebug("deviceStatus response : ${gson.toJson(request)}")
            // Saved only after success, so a failed send is repeated on the next call even if
            // nothing changed.
            mutex.withLock {
                previousDeviceStatus = deviceStatus
            }
        } catch (e: Exception) {
            logError("Error sending device status", e)
        }
    }

    /**
     * Sends the full DeviceInfo and, on success, saves a new snapshot under the id the response
     * returns.
     */
    private suspend fun sendUpdateDeviceAsync() {
        val deviceInfo = mutex.withLock { getDeviceInfo() }
        val url = appContext.getDeviceEndpointUrl(update)
        logTrace("updating device. url:  $url deviceInfo: ${gson.toJson(deviceInfo)}")
        try {
            val response = api.updateDevice(url, deviceInfo)
            logTrace("device updated: $response")
            mutex.withLock {
                saveDeviceInformation(response.id)
            }
        } catch (e: Exception) {
            logError("Error during updating device", e)
        }
    }

    internal fun getRandomStartDelay(): Long {
        // Random.nextLong(60) gives 0 to 59; for example 37 becomes 37000 ms.
        val randomSeconds: Long = Random.nextLong(60)
        val randomMilliSeconds: Long = randomSeconds * 1000
        logTrace("Random start delay $randomMilliSeconds")
        return randomMilliSeconds
    }

    private suspend fun registerDevice() {
        val deviceInfo = mutex.withLock { getDeviceInfo() }
        val url = appContext.getDeviceEndpointUrl(register)
        logTrace("registering device. url: $url deviceInfo: ${gson.toJson(deviceInfo)}")
        try {
            val response = api.registerDevice(url, deviceInfo)
            logTrace("device registered: $response")
            mutex.withLock {
                saveDeviceInformation(response.id)
            }
        } catch (e: Exception) {
            logError("Error during registering device", e)
        }
    }

    /**
     * A missing stored snapshot never counts as up to date.
     */
    private fun isDeviceInfoUpToDate(
        storedDeviceInfo: DeviceInformation?,
        currentDeviceInfo: DeviceInformation?
    ) = storedDeviceInfo != null && storedDeviceInfo == currentDeviceInfo

    /**
     * Callers hold the mutex while this reads the app context and the stored device id.
     */
    private fun getDeviceInfo(): DeviceInfo {
        val appInfo = appContext.playerInfo
        val userService = appContext.userService
        val user: User? = userService.user
        val deviceId = storedDeviceInformation?.deviceId
        return DeviceInfo(
            deviceId = deviceId,
            playerId = appInfo.playerId,
            playerName = appInfo.playerName,
            brand = appInfo.playerBrand,
            userName = user?.loginName,
            companyKey = user?.companyKey,
            addressInfo = appInfo.addressInfo,
            osInfo = OsInfo(osName = appInfo.osName, osVersion = appInfo.osVersion),
            deviceInfo = PlayerInfo(playerVersion = appInfo.playerVersion, playerType = appInfo.playerType),
            screen = Screen(key = appContext.playbackScreenKey),
        )
    }

    /**
     * Returns null when no id is stored or when any step throws, including the re-registration
     * inside getDevice; the polling loop ignores the result.
     */
    internal suspend fun requestDevice(callback: IScreenChangeCallback?): Device? {
        try {
            val deviceId = storedDeviceInformation?.deviceId
            if (deviceId.isNullOrEmpty()) {
                logWarning("Skipping requesting device. DeviceId is null")
                return null
            }
            val device: Device = getDevice()
            handleScreenKey(device, callback)
            saveDeviceNameIfChanged(device)
            return device
        } catch (e: Exception) {
            logError("error during requesting deviceScreen", e)
        }
        return null
    }

    private suspend fun getDevice(): Device {
        val url = appContext.getDeviceEndpointUrl("")
        var device: Device = api.getDevice(url, storedDeviceInformation?.deviceId)
        // When both deviceName and enabled are null, the device is treated as unknown to the
        // backend: the local id is cleared, the device registers again and is fetched once more.
        // If registration fails, the second fetch is sent with a null id.
        if (device.deviceName == null && device.enabled == null) {
            logError("device: $device Missing fields. Clearing device and sending register")
            mutex.withLock {
                clearDevice()
            }
            sendRegisterOrUpdateIfRequired()
            logWarning("requesting device once again")
            device = api.getDevice(url, storedDeviceInformation?.deviceId)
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

    private suspend fun saveDeviceNameIfChanged(device: Device) {
        mutex.withLock {
            // Only enabled == false blocks the rename; for example, enabled null, backend name
            // "Lobby" and local name "Player1" renames the player to "Lobby".
            if (device.enabled != false && device.deviceName != appContext.playerInfo.playerName) {
                appContext.playerInfo.playerName = device.deviceName
                appContext.sharedStore.setPlayerName(device.deviceName)
            }
        }
    }

    private suspend fun saveSelectedScreen(screenEntity: ScreenEntity) {
        mutex.withLock {
            selectedScreenService.saveSelectedScreen(screenEntity)
        }
    }

    private suspend fun handleScreenKey(
        device: Device,
        screenChangeCallback: IScreenChangeCallback?
    ) {
        // This local shadows the persisted property so that it is read once, under the lock.
        val playOnDeviceSent = mutex.withLock { playOnDeviceSent }
        if (!playOnDeviceSent) {
            logDebug("handleScreenKey ignored as playOnDevice was not send")
            return
        }

        val newScreenKey = mutex.withLock { device.screenKey }
        val currentScreenKey = appContext.playbackScreenKey
        // Compares against the app context's current key; the new key is written through
        // sharedStore.
        if (currentScreenKey != newScreenKey) {
            logDebug("received new screen key: $newScreenKey")
            mutex.withLock {
                appContext.sharedStore.setScreenKey(newScreenKey)
            }
            // A null or empty key clears the saved selection and notifies on the main thread.
            // Otherwise the callback runs before the new screen entity is saved.
            if (newScreenKey.isNullOrEmpty()) {
                selectedScreenService.saveSelectedScreen(null)
                withContext(Dispatchers.Main) {
                    screenChangeCallback?.onScreenKeyCleared()
                }
            } else {
                withContext(Dispatchers.Main) {
                    screenChangeCallback?.onScreenKeyChanged()
                }
                val screenEntity = ScreenEntity()
                screenEntity.name = device.screenName
                screenEntity.key = device.screenKey
                saveSelectedScreen(screenEntity)
            }
        }
    }

    /**
     * Callers hold the mutex; the snapshot is written as JSON and copied to memory, and the next
     * up-to-date check compares against it.
     */
    private fun saveDeviceInformation(deviceId: String) {
        val currentDeviceInfo = getCurrentDeviceInfo(deviceId)
        devicePropertyStore.putString(storedDeviceInfoKey, gson.toJson(currentDeviceInfo))
        storedDeviceInformation = currentDeviceInfo
    }

    private fun getCurrentDeviceInfo(deviceId: String?): DeviceInformation {
        val appInfo = appContext.playerInfo
        val userService = appContext.userService
        val user: User? = userService.user
        return DeviceInformation(
            playerVersion = appInfo.playerVersion,
            osVersion = appInfo.osVersion,
            companyKey = user?.companyKey,
            userName = user?.loginName,
            playerName = appInfo.playerName,
            deviceId = deviceId,
        )
    }

    private fun getStoredDeviceInformation(): DeviceInformation? {
        val storedDeviceInfo = devicePropertyStore.getString(storedDeviceInfoKey)
        logTrace("storedDeviceInfo: $storedDeviceInfo")
        // A missing or blank value yields null, which makes the next
        // sendRegisterOrUpdateIfRequired register the device.
        return if (!storedDeviceInfo.isNullOrBlank()) {
            gson.fromJson(storedDeviceInfo, DeviceInformation::class.java)
        } else {
            null
        }
    }
}
