/*
 * Binds to an external device management service on demand, runs a caller's suspend block against
 * its interface, then unbinds. withService calls connect, which turns the callback-based
 * bindService into a suspending call and resumes with a handle whose release unbinds. Errors from
 * binding or from the block come back as Result.failure, and release runs after the block whether
 * it returns or throws.
 */
package com.evbetia.player.app.devicemanagement.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.amazon.ads.ema.api.IDeviceManagement
import com.evbetia.player.app.log.ILogger

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class AmazonDeviceServiceConnectorImpl @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val logger: ILogger
) : AmazonDeviceServiceConnector {

    /**
     * Pairs the bound interface with the unbind action for the same connection; calling release
     * more than once unbinds only once.
     */
    data class ServiceHandle(val service: IDeviceManagement, val release: () -> Unit)

    override suspend fun <T> withService(
        block: suspend IDeviceManagement.() -> T
    ): Result<T> {
        /**
         * No handle exists on this path, so there is nothing to release.
         */
        val handle = connect().getOrElse { error ->
            return Result.failure(error)
        }
        return try {
            Result.success(block(handle.service))
        } catch (error: Throwable) {
            Result.failure(error)
        } finally {
            // Runs after both success and failure of the block, so the binding never outlives one
            // withService call.
            handle.release()
        }
    }

    private suspend fun connect(): Result<ServiceHandle> = suspendCancellableCoroutine { continuation ->
        var released = false
        lateinit var connection: ServiceConnection

        // Unbinds at most once, whichever of the release paths gets here first.
        fun releaseConnection() {
            if (released) return
            released = true
            runCatching { context.unbindService(connection) }
                .onFailure { logger.warn(this, "Failed to unbind Amazon device management service", it) }
        }

        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The caller was cancelled before the service connected, so no one will receive a
                // handle and the binding is dropped here.
                if (!continuation.isActive) {
                    releaseConnection()
                    return
                }
                val binder = IDeviceManagement.Stub.asInterface(service)!!
                continuation.resume(Result.success(ServiceHandle(binder) { releaseConnection() }))
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                logger.warn(this@AmazonDeviceServiceConnectorImpl, "Amazon device management service disconnected: $name")
            }
        }

        val intent = Intent().apply {
            setClassName(SERVICE_PACKAGE, SERVICE_CLASS)
        }

        // An exception from bindService is reported as a failure result rather than thrown.
        val bound = runCatching {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }.getOrElse { error ->
            continuation.resume(Result.failure(error))
            return@suspendCancellableCoroutine
        }

        if (!bound) {
            continuation.resume(Result.failure(IllegalStateException("Failed to bind Amazon device management service")))
        } else {
            // Registered only after a successful bind, so cancellation while waiting for the
            // connection still unbinds.
            continuation.invokeOnCancellation { releaseConnection() }
        }
    }

    companion object {
        private const val SERVICE_PACKAGE = "com.amazon.ads.ema.sys"
        private const val SERVICE_CLASS = "com.amazon.ads.ema.service.DeviceManagementService"
    }
}
