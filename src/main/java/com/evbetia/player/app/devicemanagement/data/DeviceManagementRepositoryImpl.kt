/*
 * Clears the app's own content cache on the "device_management_io" dispatcher and reports the
 * outcome as a DeviceActionResult instead of throwing. Other packages, a missing cache manager, a
 * false return and thrown errors all become Error values.
 */
package com.evbetia.player.app.devicemanagement.data

import android.content.Context
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceActionError
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * One instance is shared, so every caller works with the same context, logger and dispatcher.
 */
@Singleton
class DeviceManagementRepositoryImpl @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val logger: ILogger,
    @param:Named("device_management_io") private val ioDispatcher: CoroutineDispatcher,
) : DeviceManagementRepository {
    override suspend fun clearAppCache(packageName: String?): DeviceActionResult =
        withContext(ioDispatcher) {
            // A null package means this app. For example, "com.other" gets NotSupported, while
            // null or this app's own package name goes on to the clearing step.
            if (packageName != null && packageName != context.packageName) {
                logger.warn(this, "clearAppCache unsupported for package $packageName")
                return@withContext DeviceActionResult.Error(DeviceActionError.NotSupported)
            }
            // Fails with a System error if either the AppContext instance or its cacheManager is
            // null.
            val cacheManager = AppContext.getInstance()?.cacheManager
                ?: return@withContext DeviceActionResult.Error(
                    DeviceActionError.System(IllegalStateException("content cache unavailable"))
                )
            runCatching {
                val cleared = cacheManager.clearCacheDir()
                // A false return is turned into an exception so that it takes the same logging and
                // error path as a thrown failure.
                if (!cleared) {
                    throw IllegalStateException("content cache clean failed")
                }
                logger.info(
                    this,
                    "Application cache cleared successfully",
                )
                DeviceActionResult.Success(Unit)
            }.getOrElse {
                logger.warn(
                    this,
                    "Cache clearing failed",
                    it,
                )
                // The caught throwable is passed along so the caller can see the cause.
                DeviceActionResult.Error(DeviceActionError.System(it))
            }
        }
}
