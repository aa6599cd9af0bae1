/*
 * Serves canned Retrofit responses in place of the onboarding REST API. Both calls start out
 * returning successful responses built from MockData, and the setters swap in another response,
 * such as an error, before the code under test makes its call.
 */
package com.evbetia.player.app.onboarding.repo.mock

import com.evbetia.player.app.onboarding.data.MockData
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import com.evbetia.player.app.onboarding.repo.response.PairingDataResponse
import com.evbetia.player.app.onboarding.repo.response.PairingStatusResponse
import retrofit2.Response

class MockOnboardingRestAPI : OnboardingRestAPI {
    private var pairingDataResponse: Response<PairingDataResponse> = Response.success(MockData.pairingDataResponse)
    private var pairingStatusResponse: Response<PairingStatusResponse> = Response.success(MockData.pairingStatusResponse)

    fun setPairingDataResponse(response: Response<PairingDataResponse>) {
        pairingDataResponse = response
    }

    fun setPairingStatusResponse(response: Response<PairingStatusResponse>) {
        pairingStatusResponse = response
    }

    /**
     * deviceId and playerBrand are ignored, so every call returns the same stored response until a
     * setter replaces it.
     */
    override suspend fun getPairingData(
        deviceId: String,
        playerBrand: String
    ): Response<PairingDataResponse> {
        return pairingDataResponse
    }

    override suspend fun getPairingStatus(deviceId: String): Response<PairingStatusResponse> {
        return pairingStatusResponse
    }
}
