/*
 * Lets code that Hilt does not inject obtain the application-wide AnalyticsManager from the
 * singleton component through an entry point.
 */
package com.evbetia.player.app.analytics

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AnalyticsEntryPoint {
    fun analyticsManager(): AnalyticsManager
}
