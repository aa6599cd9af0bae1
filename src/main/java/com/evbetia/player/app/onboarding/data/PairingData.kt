package com.evbetia.player.app.onboarding.data

data class PairingData(
    val pinCode: String,
    val loginUrl: String,
    val ttl: Long
)
