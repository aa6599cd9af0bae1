package com.evbetia.player.app.onboarding.repo.api

import com.evbetia.player.app.onboarding.repo.response.PairingDataResponse
import com.evbetia.player.app.onboarding.repo.response.PairingStatusResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Onboarding backend, relative to IAppContext.getOnboardingServerUrl().
 */
interface OnboardingRestAPI {
    @GET("devices/{deviceId}/pairing")
    suspend fun getPairingData(
        @Path("deviceId") deviceId: String,
        @Query("playerBrand") playerBrand: String
    ): Response<PairingDataResponse>

    @GET("devices/{deviceId}/pairing/status")
    suspend fun getPairingStatus(@Path("deviceId") deviceId: String): Response<PairingStatusResponse>
}
