/*
 * Pairing state of one device; name is optional, additionalProperties is required.
 */
package com.evbetia.player.app.onboarding.data

data class PairingStatus(
    val deviceId: String,
    val status: String,
    val name: String? = null,
    val additionalProperties: AdditionalProperties
)
