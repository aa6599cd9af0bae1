/*
 * Asks the onboarding API for a device's pairing data and maps the reply into PairingData.
 * Failures go to the caller's onError callback, and the call then returns null instead of
 * throwing. Missing body fields become empty strings or a ttl of 0.
 */
package com.evbetia.player.app.onboarding.usecase

import android.util.Log

import com.evbetia.player.app.onboarding.data.PairingData
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import com.evbetia.player.app.onboarding.repo.request.PairingDataRequest
import kotlinx.coroutines.CancellationException

class GetPairingDataUseCase {
    suspend fun build(
        onboardingRestAPI: OnboardingRestAPI,
        pairingDataRequest: PairingDataRequest,
        onError: suspend (String, String) -> Unit
    ): PairingData? {
        return try {
            val response = onboardingRestAPI.getPairingData(
                pairingDataRequest.deviceId,
                pairingDataRequest.playerBrand
            )

            if (response.isSuccessful) {
                response.body()?.let { Log.d("GetPairingDataUseCase", "Response: $it") }
                // A success with an empty body still yields PairingData("", "", 0L) rather than
                // null.
                PairingData(
                    response.body()?.pinCode.orEmpty(),
                    response.body()?.loginUrl.orEmpty(),
                    response.body()?.ttl ?: 0L
                )
            } else {
                Log.e("GetPairingDataUseCase", "Error: ${response.errorBody()}")
                onError(getMessageOrUnknown(response.message()), response.code().toString())
                // onError has already run with the HTTP code, so this path yields null directly.
                null
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, rather than being reported as a
            // failure by the catch-all below.
            throw e
        } catch (e: Exception) {
            Log.e("GetPairingDataUseCase", "Error: ${e.message}")
            // Thrown exceptions are reported with the fixed code "1002" in place of an HTTP
            // status.
            onError(getMessageOrUnknown(e.message), "1002")
            null
        }
    }

    private fun getMessageOrUnknown(message: String?): String {
        return if (message.isNullOrEmpty()) "Unknown error" else message
    }
}
