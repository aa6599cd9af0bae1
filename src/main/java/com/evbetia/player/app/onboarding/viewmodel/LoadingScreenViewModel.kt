/*
 * Runs the onboarding loading screen: it decides where the app goes after startup and turns
 * repository signals into OnboardingEvents for the UI. Five MutableStateFlows are combined into
 * one LoadingScreenViewState, and onEvent writes most events into _latestEvent, which is one of
 * those five. Setting the stage to Splash triggers onStartup, which waits for remote config and a
 * minimum display time before routing to the viewer, the entry screen or pairing. Pairing status,
 * retry countdown and auto-start permission results are collected in init and routed through
 * onEvent. A stage of WaitingForContent starts a TTL countdown; when it expires, a dialog stops
 * pairing updates, and its action fetches a fresh pin code.
 */
package com.evbetia.player.app.onboarding.viewmodel

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evbetia.player.app.EntryActivity
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.analytics.EventType
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.data.types.LoadingScreenStage
import com.evbetia.player.app.onboarding.repo.OnboardingRepository
import com.evbetia.player.app.onboarding.viewstate.LoadingScreenViewState
import com.evbetia.player.app.service.device.IDevicePullingService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.koin.java.KoinJavaComponent

@HiltViewModel
open class LoadingScreenViewModel
/**
 * The dispatcher defaults to Main and is used by every coroutine this class launches itself. The
 * class and its delay are open, so a subclass can replace both the dispatcher and the waiting.
 */
@Inject
constructor(
    private val repository: OnboardingRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main
) : ViewModel() {
    // Holds the single pending TTL countdown. It is cancelled before a new countdown starts and
    // when the pin-code error arrives, so at most one countdown is active.
    private var ttlJob: Job? = null
    // Resolved lazily through Koin rather than Hilt; the value is first read in
    // navigateToPlayerAndStartPlay.
    private val deviceService: Lazy<IDevicePullingService> =
        KoinJavaComponent.inject(IDevicePullingService::class.java)
    // Compared with the raw error code of an ERROR pairing status; a visible error with this code
    // replaces the countdown with the TTL dialog in error mode.
    private val newPinCodeRequiredError = "010"

    // Public and mutable so tests can push events directly; null until the first onEvent call that
    // publishes an event.
    @VisibleForTesting
    val _latestEvent: MutableStateFlow<OnboardingEvent?> = MutableStateFlow(null)
    // Null until setScreenStageData first runs; the first collector in init reacts only to Splash.
    private val _screenStage: MutableStateFlow<LoadingScreenStage?> = MutableStateFlow(null)
    private val _message = MutableStateFlow<String?>(null)
    // Exposes the same MutableStateFlow as _message, so callers outside this class can also write
    // it.
    val message: MutableStateFlow<String?> = _message
    private val _loaderVisibility = MutableStateFlow<Boolean>(true)
    // Starts as true so the loader shows before any message has arrived.
    val loaderVisibility: MutableStateFlow<Boolean> = _loaderVisibility
    // Null until a CONTENT_SELECTED status arrives, then the received key or an empty string if
    // the status carried none.
    private val _selectedScreenKey = MutableStateFlow<String?>(null)

    // The order of this list fixes the indexes read inside combine below; reordering it would
    // break the casts there.
    private val flows: List<MutableStateFlow<*>> =
        listOf<MutableStateFlow<*>>(
            _latestEvent,
            _screenStage,
            _message,
            _loaderVisibility,
            _selectedScreenKey
        )

    // Every source is a StateFlow that already holds a value, so combine emits as soon as it is
    // collected. WhileSubscribed keeps the upstream alive only while the UI collects, and a
    // default LoadingScreenViewState is served before the first combined value.
    private val _state: StateFlow<LoadingScreenViewState> =
        combine(flows) {
            // Index 3 is cast to a non-null Boolean because _loaderVisibility starts at true and
            // only Boolean values are written to it.
            val latestEvent = it[0] as OnboardingEvent?
            val screenStage = it[1] as LoadingScreenStage?
            val message = it[2] as String?
            val loaderVisibility = it[3] as Boolean
            val selectedScreenKey = it[4] as String?

            return@combine LoadingScreenViewState(
                latestEvent,
                screenStage,
                message,
                loaderVisibility,
                selectedScreenKey
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), LoadingScreenViewState())

    val state: StateFlow<LoadingScreenViewState>
        get() = _state

    init {
        viewModelScope.launch {
            // A StateFlow skips equal values and setScreenStageData also skips them, so onStartup
            // runs once per change into Splash. For example, Splash, then WaitingForContent, then
            // Splash runs it twice.
            _screenStage.collect { stage ->
                when (stage) {
                    LoadingScreenStage.Splash -> {
                        onStartup()
                    }
                    else -> {}
                }
            }
        }

        viewModelScope.launch {
            repository.pairingStatus.collect {
                // A null status value, or any unlisted one, falls through to the else branch and
                // is only logged.
                when (it?.status) {
                    "WAITING_FOR_LOGIN" -> {
                        // nothing to do while waiting for login
                    }

                    "CONTENT_SELECTED" -> {

                        // Stored before the analytics event and the navigation so that
                        // handleAutoStartPermissionResult and skipSystemAutoPlayDialog can read it
                        // later.
                        _selectedScreenKey.value = it.additionalProperties?.screenKey ?: ""
                        repository.sendCustomEvent(
                            eventType = EventType.NS_CONTENT_SELECTED,
                            screenName = "NS_LOADING_SCREEN",
                            customParams = mutableMapOf(
                                "NS_SELECTED_SCREEN_KEY" to (_selectedScreenKey.value ?: "")
                            )
                        )
                        // With auto-play on, the viewer opens at once. Otherwise the app's own
                        // dialog is shown, and its two callbacks lead either to the system
                        // permission dialog or straight to the viewer.
                        if (repository.isAutoPlay()) {
                            onEvent(
                                OnboardingEvent.NavigateToViewerActivity(
                                    _selectedScreenKey.value ?: "",
                                    false
                                )
                            )
                        } else {
                            repository.sendScreenView("NS_APP_AUTO_PLAY_DIALOG")
                            onEvent(
                                OnboardingEvent.ShowAppAutoPlayDialog(
                                    showSystemDialog = { showSystemAutoPlayDialog() },
                                    skipSystemDialog = { skipSystemAutoPlayDialog() },
                                )
                            )
                        }
                    }

                    "ERROR" -> {
                        // The raw code can be null. "NS_UNKNOWN" replaces it for the message
                        // lookup and analytics, but the comparison with newPinCodeRequiredError
                        // below uses the raw value.
                        val errorCode = it.additionalProperties?.errorCode
                        val isErrorVisibleToUser =
                            repository.shouldShowErrorMessage(errorCode ?: "NS_UNKNOWN")
                        val errorCodeKey = errorCode ?: "NS_UNKNOWN"
                        val errorMessage = it.additionalProperties?.errorMessage ?: "NS_UNKNOWN"

                        Log.e("LoadingScreenViewModel", "error: $errorMessage")

                        repository.sendCustomEvent(
                            eventType = EventType.NS_ERROR,
                            screenName = "NS_LOADING_SCREEN",
                            customParams = mutableMapOf(
                                "NS_IS_ERROR_VISIBLE_TO_USER" to isErrorVisibleToUser.toString(),
                                "NS_ERROR_CODE" to errorCodeKey,
                                "NS_ERROR_MESSAGE" to errorMessage
                            )
                        )

                        // Errors not meant for the user produce only the log line and the
                        // analytics event above, with no UI event.
                        if (isErrorVisibleToUser) {
                            onEvent(OnboardingEvent.OnError(repository.getErrorMessage(errorCodeKey)))
                            if (errorCode == newPinCodeRequiredError) {
                                // Cancelled so the running countdown does not open a second TTL
                                // dialog on top of this one.
                                ttlJob?.cancel()
                                showTTLDialog(true)
                            }
                        }
                    }

                    else -> {
                        Log.d("LoadingScreenViewModel", "Unknown pairing status: ${it?.status}")
                    }
                }
            }
        }

        viewModelScope.launch {
            // Each item pairs a command string with a value that is passed to the UI event;
            // unknown commands are ignored. The retry action of the shown message calls tryNow on
            // the repository.
            repository.nextRetryCountdown.collect {
                when (it.first) {
                    "HIDE_NETWORK_ISSUE_MESSAGE" -> {
                        onEvent(OnboardingEvent.HideNetworkIssueMessage)
                    }

                    "UPDATE_NETWORK_ISSUE_MESSAGE" -> {
                        onEvent(OnboardingEvent.UpdateNetworkIssueMessage(it.second))
                    }

                    "SHOW_NETWORK_ISSUE_MESSAGE" -> {
                        onEvent(
                            OnboardingEvent.ShowNetworkIssueMessage(it.second) {
                                repository.tryNow()
                            },
                        )
                    }

                    else -> {}
                }
            }
        }

        viewModelScope.launch {
            repository.observeAutoStartPermissionResult().collect { result ->
                handleAutoStartPermissionResult(result)
            }
        }
    }

    // A null result means nothing to handle. A true result also enables auto-play. In both
    // non-null cases the viewer opens if a screen key was selected, then the result is reset so it
    // is not handled again.
    private fun handleAutoStartPermissionResult(result: Boolean?) {
        result?.let {
            if (it) {
                repository.setAutoPlay(true)
            }
            _selectedScreenKey.value?.let { key ->
                onEvent(OnboardingEvent.NavigateToViewerActivity(key, false))
            }
            repository.resetPermissionResult()
        }
    }

    // Most branches only publish the event to _latestEvent for the UI. NavigateToLoading does
    // nothing. ShowSystemAutoPlayDialog asks the repository for the permission without publishing.
    // HideNetworkIssueMessage also refetches pairing data, and SetLoadingScreenMessage also
    // updates the message and loader flows.
    fun onEvent(event: OnboardingEvent) {
        Log.d("LoadingScreenViewModel", "onEvent: $event")

        when (event) {
            is OnboardingEvent.NavigateToPairing -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.NavigateToLoading -> {
            }

            is OnboardingEvent.ShowTTLDialog -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.HideTTLDialog -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.ShowAppAutoPlayDialog -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.HideAppAutoPlayDialog -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.ShowSystemAutoPlayDialog -> {
                repository.requestAutoStartPermission()
            }

            is OnboardingEvent.ShowNetworkIssueMessage,
            is OnboardingEvent.UpdateNetworkIssueMessage,
            -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.HideNetworkIssueMessage -> {
                _latestEvent.value = event

                // Short pause before fetching the pairing data again.
                viewModelScope.launch {
                    delay(ONE_SECOND_DELAY_MS)
                    // A start time of 0 puts the elapsed time far above 5000 ms, so
                    // getInitialPairingData skips its minimum-display wait.
                    getInitialPairingData(0)
                }
            }

            is OnboardingEvent.NavigateToViewerActivity -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.NavigateToEntryActivity -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.SetLoadingScreenMessage -> {
                _latestEvent.value = event
                // Copies the message and loader visibility into their own flows, so the view state
                // reflects them even after a later event replaces _latestEvent.
                _message.value = event.message
                _loaderVisibility.value = event.loaderVisibility
            }

            is OnboardingEvent.FinishOnboardingActivity -> {
                _latestEvent.value = event
            }

            is OnboardingEvent.OnError -> {
                Log.d("LoadingScreenViewModel", "error string resource: ${event.errorStringRes}")
                _latestEvent.value = event
            }
        }
    }

    // Changes the loader directly without publishing an event, so _latestEvent keeps its previous
    // value.
    fun updateLoader(visibility: Boolean, message: String) {
        _loaderVisibility.value = visibility
        _message.value = message
    }

    private fun showSystemAutoPlayDialog() {
        // The app dialog is hidden first, and the system dialog is requested after a short pause.
        // The permission result comes back through observeAutoStartPermissionResult into
        // handleAutoStartPermissionResult.
        viewModelScope.launch(dispatcher) {
            onEvent(OnboardingEvent.HideAppAutoPlayDialog)
            repository.sendScreenView("NS_SYSTEM_AUTO_PLAY_DIALOG")
            delay(SYSTEM_AUTO_PLAY_DIALOG_DELAY_MS)
            onEvent(OnboardingEvent.ShowSystemAutoPlayDialog)
        }
    }

    private fun skipSystemAutoPlayDialog() {
        viewModelScope.launch(dispatcher) {
            onEvent(OnboardingEvent.HideAppAutoPlayDialog)
            delay(500)
            // Falls back to an empty key if no CONTENT_SELECTED status has set one.
            onEvent(OnboardingEvent.NavigateToViewerActivity(_selectedScreenKey.value ?: "", false))
        }
    }

    fun sendScreenView(screenName: String) {
        repository.sendScreenView(screenName)
    }

    /**
     * take new screen stage values and if those are new values
     * post that to Flow with screen stage
     */
    fun setScreenStageData(newStageStr: String, ttl: Long) {
        Log.d("LoadingScreenViewModel", "setScreenStage: $newStageStr, ttl: $ttl")
        val newStageData =
            if (newStageStr == "Splash") {
                LoadingScreenStage.Splash
            } else if (newStageStr == "WaitingForContent") {
                // Runs on every WaitingForContent call, even when the stage is unchanged, so each
                // call restarts the TTL timer.
                startTtlCountdown(ttl)
                LoadingScreenStage.WaitingForContent
            } else {
                // protect from unknown values that match no expected screens
                LoadingScreenStage.Splash
            }
        // Skipping equal values matches StateFlow's own behaviour and keeps the Splash collector
        // from rerunning.
        if (newStageData != _screenStage.value) {
            _screenStage.value = newStageData
        }
    }

    fun onStartup() {
        viewModelScope.launch(context = dispatcher) {
            val startTime: Long = System.currentTimeMillis()
            val screenKey = getScreenKey()
            val defaultScreenKey = repository.getDefaultScreenKey()
            val appContext = repository.getAppContext()

            // Wait up to ten seconds for the remote config to be updated.
            val iterations = 10
            var index = 0
            // Ends as soon as the remote config reports an update, or after ten one-second waits;
            // index ends up as the number of seconds waited.
            while (!appContext.isRemoteConfigUpdated && index < iterations) {
                index++
                delay(ONE_SECOND_DELAY_MS)
            }
            val isNewOnboardingEnabled =
                FirebaseRemoteConfig.getInstance().getBoolean("onboarding_enabled")
            // Tops the wait up to five seconds in total. Config ready at once gives index 0 and a
            // 5000 ms wait; index 2 gives 3000 ms; index 5 or more gives 0.
            val minDelay = if (index >= 5) 0 else (5 - index) * 1000
            val waitTime: Long = minDelay.toLong()

            // If new onboarding is not enabled, make sure we keep the legacy behavior
            if (!isNewOnboardingEnabled) {
                // In the legacy path, the viewer opens only for a stored, non-default key with
                // auto-play on; every other case goes to the entry screen.
                if (screenKey.isNotEmpty() &&
                    screenKey != defaultScreenKey &&
                    repository.isAutoPlay()
                ) {
                    delay(waitTime)
                    onEvent(OnboardingEvent.NavigateToViewerActivity(screenKey = screenKey, fastRestart = false))
                } else {
                    delay(waitTime)
                    onEvent(OnboardingEvent.NavigateToEntryActivity)
                }
            } else {
                // when onboarding is enabled
                if (screenKey.isNotEmpty() && screenKey != defaultScreenKey) {
                    if (!repository.isAutoPlay()) {
                        delay(waitTime)
                        onEvent(OnboardingEvent.NavigateToEntryActivity)
                    } else {
                        delay(waitTime)
                        onEvent(OnboardingEvent.NavigateToViewerActivity(screenKey = screenKey, fastRestart = false))
                    }
                } else {
                    if (isUserLoggedIn()) {
                        delay(waitTime)
                        onEvent(OnboardingEvent.NavigateToEntryActivity)
                    } else {
                        // waitTime is not applied here; getInitialPairingData enforces its own
                        // five-second minimum measured from startTime.
                        getInitialPairingData(startTime)
                    }
                }
            }
        }
    }

    private fun getScreenKey() = repository.getScreenKey()

    private fun isUserLoggedIn() = repository.isUserLoggedIn()

    fun navigateToLegacySignIn(context: Context) {
        // Pairing updates are stopped before EntryActivity is started with CLEAR_TOP, and the
        // finish event is published only after the start.
        viewModelScope.launch(dispatcher) {
            Log.d("LoadingScreenViewModel", "navigateToLegacySignIn")
            repository.stopPairingStatusUpdates()
            delay(150)
            val i = Intent(context, EntryActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(i, null)
            onEvent(OnboardingEvent.FinishOnboardingActivity)
        }
    }

    private fun getInitialPairingData(startTime: Long) {
        viewModelScope.launch(dispatcher) {
            // If the repository returns no pairing data, the coroutine ends without any event and
            // the screen stays as it is.
            val pairingData = repository.getPairingData() ?: return@launch
            var currentTime = System.currentTimeMillis()
            // Make sure screen is visible for minimum amount of time
            while ((currentTime - startTime) < 5000) {
                delay(ONE_SECOND_DELAY_MS)
                currentTime = System.currentTimeMillis()
            }
            onEvent(
                OnboardingEvent.NavigateToPairing(
                    pinCode = pairingData.pinCode,
                    loginUrl = pairingData.loginUrl,
                    ttl = pairingData.ttl
                )
            )
        }
    }

    private fun getNewPairingData() {
        viewModelScope.launch(dispatcher) {
            // On null data nothing happens: the TTL dialog stays open and pairing updates remain
            // stopped.
            val data = repository.getPairingData() ?: return@launch
            // Restarts the status updates that showTTLDialog stopped, then hides the dialog and
            // shows the new pin after a 500 ms pause.
            repository.startPairingStatusUpdates()
            Log.d("LoadingScreenViewModel", "HideTTLDialog (after new data was fetched)")
            onEvent(OnboardingEvent.HideTTLDialog)
            delay(500)
            onEvent(
                OnboardingEvent.NavigateToPairing(
                    pinCode = data.pinCode,
                    loginUrl = data.loginUrl,
                    ttl = data.ttl
                )
            )
        }
    }

    private fun showTTLDialog(isError: Boolean = false) {
        // Stops pairing status updates while the dialog is open; the lambda passed below is the
        // dialog's action, which fetches a new code.
        repository.stopPairingStatusUpdates()
        repository.sendScreenView("NS_PAIRING_TTL_DIALOG")
        onEvent(
            OnboardingEvent.ShowTTLDialog(
                isError,
                {
                    repository.sendButtonClick("NS_PAIRING_TTL_DIALOG", "Get New Code")
                    getNewPairingData()
                },
            )
        )
    }

    private fun startTtlCountdown(ttl: Long) {
        ttlJob?.cancel()
        // The ttl is in milliseconds. Both the wait and showTTLDialog run on Dispatchers.IO, and
        // cancelling ttlJob before the wait ends prevents the dialog.
        ttlJob = viewModelScope.launch(dispatcher) {
            withContext(Dispatchers.IO) {
                // receive ttl in ms, not seconds
                delay(ttl)
                showTTLDialog()
            }
        }
    }

    fun navigateToPlayerAndStartPlay(
        fastRestart: Boolean,
        screenKey: String,
        context: Context
    ) {
        // Stops pairing updates and saves the key before the viewer starts. CLEAR_TOP is set only
        // when the shared store's isDismissStartScreen is true.
        repository.stopPairingStatusUpdates()
        AppContext.logger().info(this, "startPlay")

        repository.setScreenKey(screenKey)

        val intent = Intent(context, ViewerActivity::class.java)
        if (repository.getSharedStore().isDismissStartScreen) {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        if (fastRestart) {
            if (AppContext.logger().isDebug(this)) {
                AppContext.logger().debug(this, "OnboardingActivity startPlay: setting fast restart action for viewer")
            }
            // Fast restart is marked both on the intent and in the app runtime properties.
            ViewerActivity.setFastRestart(intent)
            repository.getAppContext().appRuntimeProperties.setFastRestart()
        }

        // Screen play starts before the viewer activity launches, and the onboarding activity is
        // finished last.
        deviceService.value?.startScreenPlay()
        context.startActivity(intent, null)
        onEvent(OnboardingEvent.FinishOnboardingActivity)
    }

    // Overridable so that tests can replace the real waiting.
    open suspend fun delay(timeMillis: Long) {
        kotlinx.coroutines.delay(timeMillis)
    }

    companion object {
        /**
         * Shared by the startup loop, the network-message pause and the minimum-display polling.
         */
        private const val ONE_SECOND_DELAY_MS: Long = 1000L
        private const val SYSTEM_AUTO_PLAY_DIALOG_DELAY_MS: Long = 500L
    }
}
