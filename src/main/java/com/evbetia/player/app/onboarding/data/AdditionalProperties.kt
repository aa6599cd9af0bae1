/*
 * Optional extra context attached to a pairing status; every field is nullable.
 */
package com.evbetia.player.app.onboarding.data

data class AdditionalProperties(
    val env: String? = null,
    val screenKey: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null
)
