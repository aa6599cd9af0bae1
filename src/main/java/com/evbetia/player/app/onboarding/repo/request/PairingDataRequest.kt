package com.evbetia.player.app.onboarding.repo.request

data class PairingDataRequest(
    val deviceId: String,
    val playerBrand: String
)
