/*
 * Builds a fresh OnboardingRepository on every call from the mock REST API, socket and data store,
 * an AnalyticsManager and an AutoStartPermissionManager built with three nulls. Each mock view
 * model therefore gets its own repository instance, and no state is shared between previews.
 */
package com.evbetia.player.app.onboarding.viewmodel.mock

import com.evbetia.player.app.analytics.AnalyticsManager
import com.evbetia.player.app.analytics.AnalyticsProvider
import com.evbetia.player.app.analytics.EventType
import com.evbetia.player.app.onboarding.repo.OnboardingRepository
import com.evbetia.player.app.onboarding.repo.mock.MockDataStore
import com.evbetia.player.app.onboarding.repo.mock.MockOnboardingRestAPI
import com.evbetia.player.app.onboarding.repo.mock.MockOnboardingWebSocketClient
import com.evbetia.player.util.permissions.AutoStartPermissionManager

/** Repository over the mock REST API, socket and data store, for previews. */
internal fun mockOnboardingRepository(): OnboardingRepository =
    OnboardingRepository(
        MockOnboardingRestAPI(),
        MockOnboardingWebSocketClient(),
        MockDataStore(),
        AnalyticsManager(object : AnalyticsProvider {
            // Every event is dropped, so previews send no analytics.
            override fun logEvent(eventType: EventType, screenName: String, metadata: Map<String, String>) {}
        }),
        AutoStartPermissionManager(null, null, null)
    )
