/*
 * Declares the single entry point to the Amazon device management service, so callers never bind
 * or unbind it themselves.
 */
package com.evbetia.player.app.devicemanagement.data

import com.amazon.ads.ema.api.IDeviceManagement

interface AmazonDeviceServiceConnector {
    /**
     * Binds the Amazon device management service, runs [block] on it and unbinds again. A failed
     * bind or a throwing block gives a failure.
     */
    suspend fun <T> withService(block: suspend IDeviceManagement.() -> T): Result<T>
}
