package com.evbetia.player.app.onboarding.repo.response

data class PairingDataResponse(
    val pinCode: String? = null,
    val loginUrl: String? = null,
    val ttl: Long? = null
)
