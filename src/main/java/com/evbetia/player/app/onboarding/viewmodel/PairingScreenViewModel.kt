/*
 * Drives the device pairing screen: it holds the pin code, login URL, expiry time and QR image and
 * republishes them, together with the latest onboarding event, as one view state. setPairingData
 * stores these values, starts an expiry countdown and starts pairing status updates on the
 * repository. Two collectors started in init turn repository pairing status and network retry
 * stages into onboarding events, analytics calls and environment changes. When the countdown ends
 * or the error code in newPinCodeRequiredError arrives, status updates stop and a TTL dialog is
 * shown; its button fetches fresh pairing data and hides the dialog again.
 */
package com.evbetia.player.app.onboarding.viewmodel

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evbetia.player.app.EntryActivity
import com.evbetia.player.app.analytics.EventType
import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.data.types.LoadingScreenStage
import com.evbetia.player.app.onboarding.repo.OnboardingRepository
import com.evbetia.player.app.onboarding.viewstate.PairingScreenViewState
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.MalformedURLException
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
open class PairingScreenViewModel @Inject constructor(
    private val repository: OnboardingRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : ViewModel() {
    private val _latestEvent: MutableStateFlow<OnboardingEvent?> = MutableStateFlow(null)
    private val _loginUrl: MutableStateFlow<String?> = MutableStateFlow(null)
    private val _pinCode: MutableStateFlow<String?> = MutableStateFlow(null)
    private val _ttl: MutableStateFlow<Long?> = MutableStateFlow(null)
    private val _ttlTimeStamp: MutableStateFlow<Long?> = MutableStateFlow(null)
    private val _qrDrawable: MutableStateFlow<Drawable?> = MutableStateFlow(null)
    /**
     * The order of this list matters: the combine block below reads the values by index.
     */
    private val flows =
        listOf(
            _latestEvent,
            _loginUrl,
            _pinCode,
            _ttlTimeStamp,
            _qrDrawable,
        )

    /**
     * Handle to the pending expiry countdown. It is cancelled before a new countdown starts and
     * when the new-pin-code error arrives.
     */
    private var ttlJob: Job? = null

    @VisibleForTesting
    val _state: StateFlow<PairingScreenViewState> = combine(flows) { values ->
        PairingScreenViewState(
            latestEvent = values[0] as OnboardingEvent?,
            loginUrl = values[1] as String?,
            pinCode = values[2] as String?,
            ttl = values[3] as Long?,
            qrDrawable = values[4] as Drawable?,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), PairingScreenViewState())
    val state: StateFlow<PairingScreenViewState>
        get() = _state

    /**
     * Error code that means the current pin has to be replaced; it is compared to the raw error
     * code, not the "NS_UNKNOWN" fallback.
     */
    private val newPinCodeRequiredError = "010"

    init {
        viewModelScope.launch(dispatcher) {
            repository.pairingStatus.collect { pairingStatus ->
                Log.d("PairingScreenViewModel", "pairingStatus: $pairingStatus")
                // A null status falls through to the else branch and is only logged.
                when (pairingStatus?.status) {
                    "ERROR" -> {
                        // A missing error code is checked under "NS_UNKNOWN", so the visibility
                        // rule also applies to errors that have no code.
                        val isErrorVisibleToUser =
                            repository.shouldShowErrorMessage(
                                pairingStatus.additionalProperties.errorCode
                                    ?: "NS_UNKNOWN",
                            )

                        val errorCode =
                            pairingStatus.additionalProperties.errorCode
                                ?: "NS_UNKNOWN"

                        val errorMessage =
                            pairingStatus.additionalProperties.errorMessage
                                ?: "NS_UNKNOWN"

                        Log.e("PairingScreenViewModel", "error: $errorMessage")

                        // The analytics event is sent for every ERROR status, whether or not the
                        // user sees a message.
                        repository.sendCustomEvent(
                            eventType = EventType.NS_ERROR,
                            screenName = "NS_PAIRING_SCREEN",
                            customParams = mutableMapOf(
                                "NS_IS_ERROR_VISIBLE_TO_USER" to isErrorVisibleToUser.toString(),
                                "NS_ERROR_CODE" to errorCode,
                                "NS_ERROR_MESSAGE" to errorMessage,
                            ),
                        )

                        if (isErrorVisibleToUser) {
                            val error = repository.getErrorMessage(errorCode)
                            onEvent(
                                event = OnboardingEvent.OnError(
                                    errorStringRes = error,
                                ),
                            )

                            // This uses the raw error code, so it only fires when the server sends
                            // exactly this code and the error is visible. The countdown is
                            // cancelled so that it cannot open a second, non-error TTL dialog
                            // later.
                            if (pairingStatus.additionalProperties.errorCode == newPinCodeRequiredError) {
                                ttlJob?.cancel()
                                showTTLDialog(isError = true)
                            }
                        }
                    }

                    "WAITING_FOR_CONTENT_SELECTION" -> {
                        // Sends the stored expiry timestamp, or 0 if setPairingData has not run
                        // yet.
                        onEvent(
                            OnboardingEvent.NavigateToLoading(
                                stage = LoadingScreenStage.WaitingForContent,
                                ttl = _ttlTimeStamp.value ?: 0L,
                            ),
                        )
                    }

                    "ACCOUNT_SELECTED" -> {
                        // With no env value, nothing is sent and the environment stays unchanged.
                        pairingStatus.additionalProperties.env?.let {
                            repository.sendCustomEvent(
                                eventType = EventType.NS_ACCOUNT_SELECTED,
                                screenName = "NS_PAIRING_SCREEN",
                                customParams = mutableMapOf(
                                    "NS_ACCOUNT_ENVIRONMENT" to it,
                                ),
                            )
                            repository.setEnvironment(it)
                        }
                    }

                    else -> Log.d("PairingScreenViewModel", "Unknown pairing status: ${pairingStatus?.status}")
                }
            }
        }

        viewModelScope.launch(dispatcher) {
            // Each emission is destructured into a stage name and the seconds or time left; stages
            // that are not listed here are ignored.
            repository.nextRetryCountdown.collect { (stage, nextRetryCountdown) ->
                when (stage) {
                    "SHOW_NETWORK_ISSUE_MESSAGE" ->
                        onEvent(
                            OnboardingEvent.ShowNetworkIssueMessage(
                                timeRemaining = nextRetryCountdown,
                                startPairingStatusUpdatesClick = {
                                    repository.tryNow()
                                },
                            ),
                        )

                    "UPDATE_NETWORK_ISSUE_MESSAGE" ->
                        onEvent(
                            OnboardingEvent.UpdateNetworkIssueMessage(
                                timeRemaining = nextRetryCountdown,
                            ),
                        )

                    "HIDE_NETWORK_ISSUE_MESSAGE" ->
                        onEvent(
                            OnboardingEvent.HideNetworkIssueMessage,
                        )

                    else -> Unit
                }
            }
        }
    }

    /**
     * Events in the first group replace the single stored latest event, so a new event overwrites
     * any earlier one the screen has not read. Setting a value equal to the current one causes no
     * new emission. Events in the second group do nothing on this screen.
     */
    fun onEvent(event: OnboardingEvent) {
        when (event) {
            is OnboardingEvent.NavigateToLoading,
            is OnboardingEvent.ShowTTLDialog,
            is OnboardingEvent.HideTTLDialog,
            is OnboardingEvent.ShowNetworkIssueMessage,
            is OnboardingEvent.UpdateNetworkIssueMessage,
            is OnboardingEvent.HideNetworkIssueMessage,
            is OnboardingEvent.NavigateToEntryActivity,
            is OnboardingEvent.FinishOnboardingActivity,
            is OnboardingEvent.OnError,
            -> {
                if (event is OnboardingEvent.OnError) {
                    Log.d("PairingScreenViewModel", "error string resource: ${event.errorStringRes}")
                }

                _latestEvent.value = event
            }

            is OnboardingEvent.NavigateToPairing,
            is OnboardingEvent.NavigateToViewerActivity,
            is OnboardingEvent.ShowAppAutoPlayDialog,
            is OnboardingEvent.HideAppAutoPlayDialog,
            is OnboardingEvent.ShowSystemAutoPlayDialog,
            is OnboardingEvent.SetLoadingScreenMessage,
            -> Unit
        }
    }

    fun sendScreenView(screenName: String) = repository.sendScreenView(screenName)

    fun sendButtonClick(
        screenName: String,
        buttonName: String,
    ) = repository.sendButtonClick(
        screenName = screenName,
        buttonName = buttonName,
    )

    fun navigateToLegacySignIn(context: Context) {
        // Status updates are stopped before leaving, so that the pairing flow does not keep
        // reacting after the hand-off.
        repository.stopPairingStatusUpdates()

        val intent = Intent(context, EntryActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing EntryActivity in the task and closes the
        // activities above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent, null)

        onEvent(OnboardingEvent.FinishOnboardingActivity)
    }

    /**
     * ttl is a relative duration in milliseconds. For example, ttl 300000 gives an expiry
     * timestamp five minutes after the moment of the call and a countdown of the same length.
     */
    fun setPairingData(
        context: Context,
        pinCode: String,
        loginUrl: String,
        ttl: Long,
    ) {
        _pinCode.value = pinCode
        _loginUrl.value = loginUrl
        _ttlTimeStamp.value = System.currentTimeMillis() + ttl
        // The QR image is built from the same loginUrl that getDomainFromQrURL later parses.
        _qrDrawable.value = repository.getQrDrawable(context, loginUrl)

        startTtlCountdown(ttl)
        repository.startPairingStatusUpdates()
    }

    /**
     * Status updates are stopped first, so the expired code gets no more status changes while the
     * dialog is open. isError is true only on the new-pin-code error path.
     */
    private fun showTTLDialog(isError: Boolean = false) {
        repository.stopPairingStatusUpdates()
        repository.sendScreenView("NS_PAIRING_TTL_DIALOG")
        onEvent(
            OnboardingEvent.ShowTTLDialog(
                isError = isError,
                getNewPairingDataClick = { context ->
                    repository.sendButtonClick(
                        screenName = "NS_PAIRING_TTL_DIALOG",
                        buttonName = "Get New Code",
                    )
                    getNewPairingData(context)
                },
            ),
        )
    }

    /**
     * Only one countdown is ever pending, because the previous one is cancelled first. delay can
     * be cancelled, so a cancelled job never opens the dialog. When it runs, showTTLDialog is
     * called on Dispatchers.IO.
     */
    open fun startTtlCountdown(ttl: Long) {
        ttlJob?.cancel()
        ttlJob =
            viewModelScope.launch(dispatcher) {
                withContext(Dispatchers.IO) {
                    delay(ttl)
                    showTTLDialog()
                }
            }
    }

    /**
     * If the repository returns null, nothing changes and the TTL dialog stays open. On success,
     * the data is stored, a new countdown starts and the dialog is hidden.
     */
    private fun getNewPairingData(context: Context) {
        viewModelScope.launch(dispatcher) {
            repository.getPairingData()?.let {
                setPairingData(context, it.pinCode, it.loginUrl, it.ttl)
                repository.startPairingStatusUpdates()
                onEvent(OnboardingEvent.HideTTLDialog)
            }
        }
    }

    /**
     * Puts a hyphen after every second character except the last one. For example, "ABCDEF"
     * becomes "AB-CD-EF" and "ABCDE" becomes "AB-CD-E". Input shorter than two characters throws
     * IllegalArgumentException.
     */
    fun formatStringWithHyphens(input: String): String {
        if (input.length < 2) {
            throw IllegalArgumentException("Input string must be at least 2 characters long.")
        }

        val result = StringBuilder()

        for (i in input.indices) {
            result.append(input[i])
            if ((i + 1) % 2 == 0 && i != input.length - 1) {
                result.append('-')
            }
        }

        return result.toString()
    }

    fun getDomainFromQrURL(default: String): String {
        return try {
            val url = URL(_loginUrl.value)
            url.host
        } catch (e: MalformedURLException) {
            default
        }
    }
}
