/*
 * A written screen capture; outputPath is another name for filePath.
 */
package com.evbetia.player.app.service.devicemanagement

data class ScreenCaptureResult(
    val filePath: String,
    val mimeType: String,
    val capturedAtEpochMillis: Long
) {
    val outputPath: String
        get() = filePath
}
