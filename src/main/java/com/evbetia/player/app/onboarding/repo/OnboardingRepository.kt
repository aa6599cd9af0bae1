/*
 * Tracks a device's pairing status for onboarding by preferring a WebSocket feed and falling back
 * to REST polling, then to a timed retry countdown; it also wraps app-context settings, the
 * auto-start permission and analytics calls. startPairingStatusUpdates first tears down every
 * running job and connects the socket. It starts polling every five seconds if the connect throws
 * or the socket is still not connected after three seconds. The WebSocket collector, the polling
 * loop, emitPollingError and the getPairingData error callback all publish into the shared
 * _pairingStatus flow, while the countdown flow carries a pair of a network-issue state and the
 * readable time left. An exception while polling, or a network error from getPairingData, starts
 * triggerRetryCycle, which counts down and then calls startPairingStatusUpdates again; tryNow cuts
 * an active countdown short, and cleanup cancels the scope so none of these jobs can run
 * afterwards.
 */
package com.evbetia.player.app.onboarding.repo

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.annotation.VisibleForTesting
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.evbetia.player.R
import com.evbetia.player.app.analytics.AnalyticsManager
import com.evbetia.player.app.analytics.EventType
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.EnvProfileConf
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingStatus
import com.evbetia.player.app.onboarding.data.StatusType
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import com.evbetia.player.app.onboarding.repo.request.PairingDataRequest
import com.evbetia.player.app.onboarding.usecase.CreateQRDrawableUseCase
import com.evbetia.player.app.onboarding.usecase.GetPairingDataUseCase
import com.evbetia.player.app.onboarding.usecase.GetPairingStatusUseCase
import com.evbetia.player.app.store.SharedStore
import com.evbetia.player.util.permissions.AutoStartPermissionManager

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

open class OnboardingRepository @Inject constructor(
    private val restApi: OnboardingRestAPI,
    private val webSocketClient: OnboardingWebSocketClient,
    private val dataStore: DataStore<Preferences>,
    private val analyticsManager: AnalyticsManager,
    private val autoStartPermissionManager: AutoStartPermissionManager
) {
    /**
     * SupervisorJob keeps one failed child, such as the polling loop, from cancelling its
     * siblings; every job below is launched in this scope on the IO dispatcher.
     */
    private val repositoryScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Handles to the running jobs, kept so the start methods and stopPairingStatusUpdates can
     * cancel the previous one before launching a replacement.
     */
    private var webSocketCollectionJob: Job? = null
    private var pollingJob: Job? = null
    /**
     * stopPairingStatusUpdates cancels this handle but does not clear it, which is why tryNow
     * checks isActive rather than null.
     */
    private var retryJob: Job? = null
    private var connectionMonitorJob: Job? = null

    /**
     * Null until the first status arrives; error statuses built here share the flow with real
     * ones, so observers tell them apart by status and additionalProperties.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    open val _pairingStatus = MutableStateFlow<PairingStatus?>(null)
    open val pairingStatus: StateFlow<PairingStatus?> = _pairingStatus.asStateFlow()

    private val pollingInterval = 5000L

    /**
     * Counts retry cycles since the last success and is cleared by an error-free WebSocket status,
     * a successful poll or tryNow, but not by startPairingStatusUpdates, so repeated failures push
     * triggerRetryCycle to the longer delay.
     */
    var retryAttempts = 0


    /**
     * First is one of the *_NETWORK_ISSUE_MESSAGE states and second the readable time until the
     * next retry, e.g. (UPDATE_NETWORK_ISSUE_MESSAGE, "45 seconds"); it starts as two empty
     * strings.
     */
    private val _nextRetryCountdown = MutableStateFlow(Pair("", ""))
    val nextRetryCountdown: StateFlow<Pair<String, String>> =
        _nextRetryCountdown.asStateFlow()

    /**
     * Drives the SHOW/UPDATE/HIDE choice: only the first countdown tick after a reset to NONE
     * produces SHOW.
     */
    private var networkIssueStatus: String = NONE_NETWORK_ISSUE_MESSAGE

    companion object {
        const val NONE_NETWORK_ISSUE_MESSAGE = "NONE_NETWORK_ISSUE_MESSAGE"
        const val SHOW_NETWORK_ISSUE_MESSAGE = "SHOW_NETWORK_ISSUE_MESSAGE"
        const val HIDE_NETWORK_ISSUE_MESSAGE = "HIDE_NETWORK_ISSUE_MESSAGE"
        const val UPDATE_NETWORK_ISSUE_MESSAGE = "UPDATE_NETWORK_ISSUE_MESSAGE"

        /**
         * getPairingData starts a retry cycle only for this code, and the polling catch block
         * reports the same value as a literal.
         */
        const val NETWORK_ERROR = "1002"

    }

    open fun startPairingStatusUpdates() {
        // Reset first so the next countdown opens with SHOW again.
        networkIssueStatus = NONE_NETWORK_ISSUE_MESSAGE
        _nextRetryCountdown.tryEmit(Pair(networkIssueStatus, ""))

        val playerId = getPlayerId()
        // Cancels every job and disconnects the socket so a restart, including the one at the end
        // of a retry cycle, does not add a second collector or poller beside the old ones.
        stopPairingStatusUpdates()
        try {
            webSocketClient.connectWebSocket(playerId)

            webSocketCollectionJob = repositoryScope.launch {
                webSocketClient.pairingStatus.collect { status ->
                    if (status != null) {
                        // Any non-null errorMessage counts as an error; such statuses are still
                        // emitted but leave polling and any retry countdown running.
                        val isNetworkError = status.additionalProperties.errorMessage != null

                        if (!isNetworkError) {
                            // No error reported, stop polling/retry
                            retryJob?.cancel()
                            retryJob = null
                            pollingJob?.cancel()
                            pollingJob = null
                            retryAttempts = 0
                        }
                        _pairingStatus.emit(status)
                    }
                }
            }

            // Gives the socket three seconds to connect; if it has not, REST polling takes over
            // while the collector stays subscribed, so a late connection still stops polling on
            // its first error-free status.
            connectionMonitorJob = repositoryScope.launch {
                delay(3000)
                if (!webSocketClient.isConnected()) {
                    startPollingWithRetry(playerId)
                }
            }

        } catch (e: Exception) {
            // A throwing connect skips the monitor and goes straight to polling.
            startPollingWithRetry(playerId)
        }
    }

    private fun startPollingWithRetry(playerId: String) {
        pollingJob?.cancel()
        pollingJob = repositoryScope.launch {
            while (isActive) {
                try {

                    var error: String? = null

                    // The callback logs and publishes the error, then records it so the success
                    // branch below is skipped. It also cancels this polling job, which ends the
                    // loop at the next suspension without starting a retry cycle.
                    val status = GetPairingStatusUseCase().build(restApi, playerId) { errMsg, errCode ->
                        Log.e("OnboardingRepository", "Polling error: $errMsg, $errCode")
                        emitPollingError(playerId, errMsg, errCode)

                        error = errMsg

                        cancel()
                    }

                    if (error == null) {
                        retryJob?.cancel()
                        retryAttempts = 0
                        _pairingStatus.emit(status)
                    }

                } catch (e: CancellationException) {
                    // Rethrown so cancelling this job is not reported as a polling error and does
                    // not start a retry.
                    throw e
                } catch (e: Exception) {
                    // Unlike an error passed to the callback, a thrown one also starts the retry
                    // countdown before this loop cancels itself.
                    emitPollingError(playerId, "Polling error: ${e.message}", "1002")

                    triggerRetryCycle()

                    cancel()
                }

                delay(pollingInterval)
            }
        }
    }

    open fun triggerRetryCycle() {
        retryJob?.cancel()
        retryJob = repositoryScope.launch {
            retryAttempts++
            Log.d("OnboardingRepository", "triggerRetryCycle: $retryAttempts")

            // First 30 retries: 1 minute, afterwards: 30 minutes
            val delayMinutes = if (retryAttempts <= 30) 1L else 30L
            // retryAttempts was just incremented, so attempts 1 to 30 wait 60 seconds each and the
            // 31st onward waits 1800 seconds.
            val totalSeconds = delayMinutes * 60

            // Countdown in 1 second steps
            var remainingMillis = totalSeconds * 1000
            while (remainingMillis > 0 && isActive) {
                // Worked example: 1,799,000 ms gives 29 and 59, shown as "29 minutes, and 59
                // seconds"; 60,000 ms gives "1 minute"; 59,000 ms gives "59 seconds".
                val minutes = remainingMillis / 60_000
                val seconds = (remainingMillis % 60_000) / 1000

                val countdownText = if (minutes > 0) {
                    "${minutes} minute${if (minutes > 1) "s" else ""}" +
                            if (seconds > 0) ", and ${seconds} second${if (seconds != 1L) "s" else ""}" else ""
                } else {
                    "${seconds} second${if (seconds != 1L) "s" else ""}"
                }

                // Every tick emits, so the first tick after a reset sends SHOW and later ticks
                // send UPDATE; a state left at HIDE also becomes UPDATE.
                networkIssueStatus =
                    if (networkIssueStatus == NONE_NETWORK_ISSUE_MESSAGE) SHOW_NETWORK_ISSUE_MESSAGE
                    else UPDATE_NETWORK_ISSUE_MESSAGE

                _nextRetryCountdown.emit(Pair(networkIssueStatus, countdownText))

                delay(1000)
                // Ticks are counted rather than measured, so each one lasts at least the second it
                // subtracts.
                remainingMillis -= 1000
            }

            // Ends with HIDE and empty text, then pauses one second before restarting;
            // startPairingStatusUpdates sets the state back to NONE.
            networkIssueStatus = HIDE_NETWORK_ISSUE_MESSAGE
            _nextRetryCountdown.emit(Pair(networkIssueStatus, ""))

            delay(1000)
            startPairingStatusUpdates()
        }
    }

    /**
     * Always resets the attempt count, but only a still-running countdown is cancelled, hidden and
     * replaced by a restart after one second; otherwise nothing else happens.
     */
    fun tryNow() {
        retryAttempts = 0
        retryJob?.let {
            if (it.isActive) {
                it.cancel()
                repositoryScope.launch {
                    networkIssueStatus = HIDE_NETWORK_ISSUE_MESSAGE
                    _nextRetryCountdown.tryEmit(Pair(networkIssueStatus, ""))
                    delay(1000)
                    startPairingStatusUpdates()
                }
            }
        }
    }

    /**
     * Builds an ERROR status for this player so the failure reaches observers on the same flow as
     * real statuses.
     */
    private suspend fun emitPollingError(playerId: String, msg: String, code: String) {
        _pairingStatus.emit(
            PairingStatus(
                deviceId = playerId,
                status = StatusType.ERROR.toString(),
                additionalProperties = AdditionalProperties(
                    errorMessage = msg,
                    errorCode = code
                )
            )
        )
    }

    /**
     * Works when nothing is running, since every handle is checked for null.
     */
    fun stopPairingStatusUpdates() {
        webSocketClient.disconnect()

        webSocketCollectionJob?.cancel()
        webSocketCollectionJob = null

        connectionMonitorJob?.cancel()
        connectionMonitorJob = null

        pollingJob?.cancel()
        pollingJob = null

        retryJob?.cancel()
    }

    /**
     * Once the scope is cancelled, jobs launched on it later do not run, so this should be the
     * last call.
     */
    fun cleanup() {
        stopPairingStatusUpdates()
        repositoryScope.cancel()
    }

    /**
     * True only for "010" and "1001", the two codes getErrorMessage maps to a string;
     * NETWORK_ERROR returns false.
     */
    open fun shouldShowErrorMessage(errorCode: String): Boolean {
        return when (errorCode) {
            "010", "1001" -> true
            else -> false
        }
    }

    /**
     * Returns a string resource id, or -1 for any other code, matching the false cases of
     * shouldShowErrorMessage.
     */
    open fun getErrorMessage(errorCode: String): Int {
        return when (errorCode) {
            "010" -> R.string.onboarding_error_010
            "1001" -> R.string.onboarding_error_1001
            else -> -1
        }
    }

    open fun getQrDrawable(context: Context, loginUrl: String): Drawable =
        CreateQRDrawableUseCase().build(context, loginUrl)

    fun getSharedStore(): SharedStore = getAppContext().sharedStore
    open fun getAppContext(): IAndroidAppContext = AndroidAppContext.getInstance()
    open fun getScreenKey(): String = getAppContext().sharedStore.screenKey
    open fun getDefaultScreenKey(): String = getAppContext().sharedStore.defaultScreenKey
    fun setScreenKey(screenKey: String) {
        Log.d("OnboardingRepository", "Selected ScreenKey: $screenKey")
        getSharedStore().setScreenKey(screenKey)
    }
    open fun isUserLoggedIn(): Boolean {
        return getAppContext().userService.isLoggedIn()
    }

    /**
     * Unknown strings fall back to PROD; the chosen profile is reloaded through its profileId and
     * replaces the current profile config.
     */
    open fun setEnvironment(env: String) {
        val profileValue = when(env){
            "dev" -> EnvProfileConf.EnvProfile.DEV
            "test" -> EnvProfileConf.EnvProfile.TEST
            "prod" -> EnvProfileConf.EnvProfile.PROD
            "eu" -> EnvProfileConf.EnvProfile.PROD_EU
            "jp" -> EnvProfileConf.EnvProfile.PROD_JP
            "dev.jp" -> EnvProfileConf.EnvProfile.DEV_JP
            "dev.eu" -> EnvProfileConf.EnvProfile.PROD_EU

            else -> EnvProfileConf.EnvProfile.PROD
        }
        Log.d("OnboardingRepository", "setEnvironment: ${profileValue.profileId}")
        getAppContext().envConf.setProfileConf(EnvProfileConf.createFromPreference(profileValue.profileId))
    }

    open fun getPlayerId(): String = getAppContext().playerInfo.playerId

    /**
     * Only a granted permission is written to the shared store; a missing one leaves the stored
     * auto-start value unchanged.
     */
    open fun isAutoPlay(): Boolean {
        val permResult = autoStartPermissionManager.hasAutoStartPermission()
        if (permResult){ setAutoPlay(true)}
        return permResult
    }

    open fun setAutoPlay(value: Boolean) {
        getAppContext().sharedStore.setAutoStart(value)
    }

    open fun requestAutoStartPermission() {
        autoStartPermissionManager.requestSystemAutoStartPermission()
    }

    open fun observeAutoStartPermissionResult(): StateFlow<Boolean?> {
        return autoStartPermissionManager.permissionResult
    }

    open fun resetPermissionResult() {
        autoStartPermissionManager.resetPermissionResult()
    }

    fun sendScreenView(screenName: String) {
        analyticsManager.sendScreenView(screenName)
    }

    fun sendButtonClick(screenName: String, buttonName: String) {
        analyticsManager.sendButtonClick(screenName, buttonName)
    }

    fun sendCustomEvent(eventType: EventType, screenName: String, customParams: Map<String, String>) {
        analyticsManager.sendCustomEvent(eventType, screenName, customParams)
    }

    /**
     * An error publishes an ERROR status shaped like emitPollingError's; only NETWORK_ERROR also
     * starts a retry countdown, which later restarts through startPairingStatusUpdates.
     */
    open suspend fun getPairingData() =
        GetPairingDataUseCase().build(restApi, PairingDataRequest(getPlayerId(), "evbetia")) { errorMessage, errorCode ->
            Log.e(
                "OnboardingRepository",
                "getPairingData error: $errorMessage, $errorCode"
            )
            if (errorCode == NETWORK_ERROR) {
                triggerRetryCycle()
            }
            val pairingStatus = PairingStatus(
                deviceId = getPlayerId(),
                status = StatusType.ERROR.toString(),
                additionalProperties = AdditionalProperties(
                    errorCode = errorCode,
                    errorMessage = errorMessage
                )
            )
            _pairingStatus.emit(pairingStatus)
        }

}
