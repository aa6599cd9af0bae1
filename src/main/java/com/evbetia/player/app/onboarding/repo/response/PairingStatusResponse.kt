package com.evbetia.player.app.onboarding.repo.response

import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingStatus

data class PairingStatusResponse(
    val deviceId: String? = null,
    val status: String? = null,
    val name: String? = null,
    val additionalProperties: AdditionalPropertiesResponse? = null
)

data class AdditionalPropertiesResponse(
    val env: String? = null,
    val screenKey: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null
)

fun PairingStatusResponse.toPairingStatus(): PairingStatus =
    PairingStatus(
        deviceId = deviceId.orEmpty(),
        status = status.orEmpty(),
        name = name,
        additionalProperties = AdditionalProperties(
            additionalProperties?.env,
            additionalProperties?.screenKey,
            additionalProperties?.errorCode,
            additionalProperties?.errorMessage
        )
    )
