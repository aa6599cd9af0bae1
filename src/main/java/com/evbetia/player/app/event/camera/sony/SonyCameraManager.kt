/*
 * Starts and stops camera inference for a Sony camera and the local server that goes with it.
 * start checks the external-camera and vendor settings, reads credentials from the shared store,
 * makes sure the local server runs on port 8080, then asks SonyCameraController to start. stop
 * sends the stop action, then shuts down the local server. Both record the outcome as the
 * "sonyInferenceDesired" preference.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.store.SharedStore
import org.apache.commons.lang3.StringUtils

class SonyCameraManager(
    private val appContext: IAppContext,
    private val cameraServerController: ICameraServerController,
    private val sonyCameraController: SonyCameraController
) : ISonyCameraManager {
    private val log: ILogger
        get() = AppContext.logger()

    private val store: SharedStore
        get() = appContext.sharedStore

    /**
     * Returns false without side effects if the camera is disabled, the vendor is not Sony, or any
     * required setting is blank.
     */
    override fun start(): Boolean {
        if (!store.isUseExternalCamera() ||
            !SonyAudienceProvider.VENDOR.equals(store.cameraVendor, ignoreCase = true)
        ) {
            log.warn(TAG, "start() ignored: external camera disabled or non-Sony vendor")
            return false
        }

        val cfg = readConfig()
        if (cfg == null) {
            log.warn(TAG, "start() aborted: missing credentials or hostIp")
            return false
        }

        // A failure to start the server is only logged, so the start action is still sent.
        ensureServer()

        log.info(TAG,
            ("Aitrios start requested: consoleBase=" + cfg.consoleBase + ", metadataEndpoint=http://" +
                    cfg.hostIp + ":8080"))

        // The controller gets hostIp with port 8080, the same address shown as the metadata
        // endpoint in the log above.
        val ok = sonyCameraController.applyActionWithConfig(
            "start",
            "Sony",
            cfg.deviceId,
            cfg.clientId,
            cfg.clientSecret,
            cfg.hostIp,
            8080
        )
        // The desired flag is set only when the controller reports success.
        if (ok) setDesired(true)
        return ok
    }

    /**
     * Unlike start, there is no vendor check; if the config is incomplete it returns false before
     * stopping the server or clearing the flag.
     */
    override fun stop(): Boolean {
        val cfg = readConfig() ?: return false
        val ok = sonyCameraController.applyActionWithConfig(
            "stop",
            "Sony",
            cfg.deviceId,
            cfg.clientId,
            cfg.clientSecret,
            cfg.hostIp,
            8080
        )
        // Server shutdown errors are ignored, and the flag is cleared whatever the stop action
        // returned.
        try {
            if (cameraServerController.isRunning()) cameraServerController.stop()
        } catch (e: Throwable) {
        }
        setDesired(false)
        return ok
    }

    private fun ensureServer() {
        try {
            if (!cameraServerController.isRunning()) {
                cameraServerController.start(8080)
            }
        } catch (t: Throwable) {
            log.warn(TAG, "Failed to start local camera server: " + t.message, t)
        }
    }

    private fun setDesired(value: Boolean) {
        try {
            appContext.envConf.preferences.putBoolean(
                "sonyInferenceDesired",
                value
            )
        } catch (e: Throwable) {
        }
    }

    /**
     * Returns null when deviceId, clientId, clientSecret or hostIp is null or blank; consoleBase
     * may be empty, and the port is always 8080.
     */
    private fun readConfig(): SonyCameraConfig? {
        val clientId: String = store.sonyClientId ?: ""
        val clientSecret: String = store.sonyClientSecret ?: ""
        val hostIp: String? = store.sonyHostIp
        val consoleBase: String? = store.sonyConsoleBase
        val deviceId: String = store.sonyDeviceId ?: ""

        if (StringUtils.isAnyBlank(deviceId, clientId, clientSecret, hostIp)) {
            return null
        }
        return SonyCameraConfig(
            deviceId,
            clientId,
            clientSecret,
            hostIp!!,
            consoleBase ?: "",
            8080
        )
    }

    companion object {
        private const val TAG = "SonyCameraManager"
    }
}
