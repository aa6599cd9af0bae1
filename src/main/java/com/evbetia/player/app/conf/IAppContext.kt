/*
 * Wraps IAppContext's callback-based runOnUIThread in suspend functions. The caller suspends until
 * the block has run on the UI thread after the delay, then resumes with the block's result.
 */
package com.evbetia.player.app.conf

import com.evbetia.player.platform.Platform

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun <T> IAppContext.runOnUiDelayed(delayMs: Int, invoke: () -> T): T =
        suspendCoroutine { cont ->
            runOnUIThread({ cont.resume(invoke()) }, delayMs)
        }

/**
 * Same call with the parameters swapped; it just delegates.
 */
suspend fun <T> IAppContext.runOnUiDelayed(invoke: () -> T, delayMs: Int): T =
        runOnUiDelayed(delayMs, invoke)

suspend fun IAppContext.delayOnUi(delayMs: Int) = runOnUiDelayed(delayMs) {}

// Re-checks the condition on the UI thread every 10 ms until it holds or the timeout passes
suspend fun IAppContext.waitOnUiUntil(condition: () -> Boolean, timeoutMs: Int): Boolean {
    val timeStarted = Platform.elapsedRealtime()
    // The condition is checked once before any wait, so an already true condition returns at once.
    // A loop pass can overrun the timeout by up to one delay.
    var satisfied = condition()
    while (!satisfied && (Platform.elapsedRealtime() - timeStarted < timeoutMs)) {
        delayOnUi(10)
        satisfied = condition()
    }
    return satisfied
}
