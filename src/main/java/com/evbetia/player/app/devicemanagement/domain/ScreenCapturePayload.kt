/*
 * Carries screen capture bytes plus an optional file path.
 */
package com.evbetia.player.app.devicemanagement.domain

data class ScreenCapturePayload(
    val bytes: ByteArray,
    val filePath: String?
)
