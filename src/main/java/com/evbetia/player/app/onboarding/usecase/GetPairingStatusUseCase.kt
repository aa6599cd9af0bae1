/*
 * Fetches a device's pairing status from the onboarding API by identifier and maps the reply into
 * PairingStatus. An HTTP failure, or any thrown exception other than cancellation, is passed to
 * onError as a message and code string, and the call then returns null. A message that is null or
 * empty is reported as "Unknown error".
 */
package com.evbetia.player.app.onboarding.usecase

import android.util.Log

import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingStatus
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import kotlinx.coroutines.CancellationException

class GetPairingStatusUseCase {
    suspend fun build(
        onboardingRestAPI: OnboardingRestAPI,
        deviceIdentifier: String,
        onError: suspend (String, String) -> Unit
    ): PairingStatus? {
        return try {
            val response = onboardingRestAPI.getPairingStatus(deviceIdentifier)

            if (response.isSuccessful) {
                response.body()?.let { Log.d("GetPairingStatusUseCase", "Response: $it") }
                // The device ID and status default to empty strings. The four additional
                // properties stay nullable and are passed through as they are.
                PairingStatus(
                    response.body()?.deviceId.orEmpty(),
                    response.body()?.status.orEmpty(),
                    additionalProperties = AdditionalProperties(
                        response.body()?.additionalProperties?.env,
                        response.body()?.additionalProperties?.screenKey,
                        response.body()?.additionalProperties?.errorCode,
                        response.body()?.additionalProperties?.errorMessage
                    )
                )
            } else {
                Log.e("GetPairingStatusUseCase", "Error: ${response.errorBody()}")
                onError(getMessageOrUnknown(response.message()), response.code().toString())
                // onError has run once with the HTTP code; the call then yields null.
                null
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of reaching
            // onError.
            throw e
        } catch (e: Exception) {
            Log.e("GetPairingStatusUseCase", "Error: ${e.message}")
            // Exceptions here report the code "-1", whereas GetPairingDataUseCase reports "1002".
            onError(getMessageOrUnknown(e.message), "-1")
            null
        }
    }

    private fun getMessageOrUnknown(message: String?): String {
        return if (message.isNullOrEmpty()) "Unknown error" else message
    }
}
