/*
 * Describes the events the onboarding flow sends to its screen: errors given as string resource
 * ids, moves to other activities or to the loading and pairing screens, and the showing, updating
 * or hiding of dialogs and messages. Show and hide events come in pairs, so the screen reacts to
 * each one as a single command.
 */
package com.evbetia.player.app.onboarding

import android.content.Context
import com.evbetia.player.app.onboarding.data.types.LoadingScreenStage

/**
 * Because the interface is sealed, an exhaustive when over these events must handle every new
 * subtype that is added.
 */
sealed interface OnboardingEvent {
    data class OnError(val errorStringRes: Int) : OnboardingEvent
    data object NavigateToEntryActivity : OnboardingEvent
    data class NavigateToLoading(val stage: LoadingScreenStage, val ttl: Long) : OnboardingEvent
    data class NavigateToPairing(
        val pinCode: String,
        val loginUrl: String,
        val ttl: Long
    ) :
        OnboardingEvent

    data class NavigateToViewerActivity(val screenKey: String, val fastRestart: Boolean) :
        OnboardingEvent

    data object FinishOnboardingActivity : OnboardingEvent

    /**
     * These callbacks let the screen hand the user's choice back to whoever sent the event; data
     * class equality compares the lambda references.
     */
    data class ShowAppAutoPlayDialog(
        val showSystemDialog: () -> Unit,
        val skipSystemDialog: () -> Unit
    ) : OnboardingEvent

    data object ShowSystemAutoPlayDialog : OnboardingEvent

    data object HideAppAutoPlayDialog : OnboardingEvent

    data class ShowNetworkIssueMessage(
        val timeRemaining: String,
        val startPairingStatusUpdatesClick: () -> Unit
    ) : OnboardingEvent

    data class UpdateNetworkIssueMessage(val timeRemaining: String) : OnboardingEvent

    data object HideNetworkIssueMessage : OnboardingEvent

    /**
     * isError defaults to false, so callers may pass only the click handler.
     */
    data class ShowTTLDialog(
        val isError: Boolean = false,
        val getNewPairingDataClick: (Context) -> Unit
    ) : OnboardingEvent

    data object HideTTLDialog : OnboardingEvent

    data class SetLoadingScreenMessage(val message: String, val loaderVisibility: Boolean) : OnboardingEvent
}
