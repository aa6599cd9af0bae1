package com.evbetia.player.app.onboarding.data

import com.evbetia.player.app.onboarding.repo.response.AdditionalPropertiesResponse
import com.evbetia.player.app.onboarding.repo.response.PairingDataResponse
import com.evbetia.player.app.onboarding.repo.response.PairingStatusResponse

/** Sample backend answers for the mock onboarding API (previews and tests). */
object MockData {
    val pairingDataResponse = PairingDataResponse(
        pinCode = "123456",
        loginUrl = "https://onboarding.example/login?pin=123456",
        ttl = 600_000L
    )

    val pairingStatusResponse = PairingStatusResponse(
        deviceId = "mock-device",
        status = StatusType.WAITING_FOR_LOGIN.name,
        additionalProperties = AdditionalPropertiesResponse()
    )
}
