/*
 * Runs shell commands as superuser and builds two uses on top of that: changing a file's mode and
 * granting an app-op to this app's own package. invokeCommand blocks the caller while a coroutine
 * runs the command through su on the IO dispatcher, then returns the exit code with the joined
 * output. chmod and setInitialRootPermissions both go through it. initRootPermissions stores its
 * flag before starting the grant thread, so a failed grant is not retried later.
 */
package com.evbetia.player.util.shell

import com.jaredrummler.ktsh.Shell
import com.evbetia.player.app.conf.AppPropertyStoreHelper
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.util.Pair
import com.stericson.RootTools.RootTools
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.jvm.Throws
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringUtils

object RootShellHelper {
    /**
     * When true, initRootPermissions skips the grant without reading the stored flag.
     */
    @JvmField
    @Volatile
    var isPermissionInitialized = false

    /**
     * Boolean kept in the runtime store; set to true as soon as the grant thread is started.
     */
    @JvmField
    val PREF_PERMISSIONS_INIT = AppPropertyStoreHelper.AppBoolProperty(
        { appContext: IAppContext -> IAndroidAppContext.getRuntimeStore(appContext) }, "app.shell.permissionsInit", RootShellHelper::class.java.simpleName + ".PREF_PERMISSIONS_INIT"
    )

    /**
     * invokes shell command
     *
     * @param logger  logger
     * @param command command to execute
     * @return return code with its output
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun invokeCommand(logger: ObjectLogger, command: String): Pair<Int, String>? {
        logger.debug("shell $command")
        var rtn: Pair<Int, String>? = null
        // runBlocking makes this call synchronous, and coroutineScope waits for the launched job,
        // so rtn is filled in before the return unless the command throws.
        runBlocking {
            coroutineScope {
                launch {
                    val su = Shell.SU
                    val res = withContext(Dispatchers.IO) {
                        val builder = Shell.Command.Config.Builder()
                        // Each command may run for up to ten minutes before timing out.
                        builder.timeout = Shell.Timeout(10, TimeUnit.MINUTES)
                        val config = builder.create()
                        su.run(command, config)
                    }
                    su.shutdown()
                    res.output.forEach { line: String -> logger.debug("shell output: $line") }
                    // joinToString uses ", " as separator, so output lines "a" and "b" become "a,
                    // b".
                    rtn = Pair(res.exitCode, res.output.joinToString())
                }
            }
        }
        return rtn
    }

    /**
     * Updates file permission to specified one.
     *
     * @param logger      logger
     * @param file        file to updated
     * @param permissions permission to set in a form of 777
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun chmod(logger: ObjectLogger, file: File, permissions: String) {
        // single-quote the path so the shell takes it as one literal argument
        val quotedPath = "'" + file.absolutePath.replace("'", "'\\''") + "'"
        val rc = invokeCommand(logger, "chmod $permissions $quotedPath")!!
        // Any exit code other than 0 becomes an IOException carrying the code and the output, e.g.
        // "code 1, ...".
        if (rc.first == null || rc.first != 0) {
            throw IOException(String.format("Can not update file permissions: code %d, %s", rc.first, rc.second))
        }
    }

    /**
     * grants the initial root permissions in a separate thread if not done before
     */
    @JvmStatic
    fun initRootPermissions(appContext: IAndroidAppContext) {
        if (!isPermissionInitialized && !PREF_PERMISSIONS_INIT.get(appContext)) {
            PREF_PERMISSIONS_INIT.set(appContext, true)
            Thread({ setInitialRootPermissions(appContext) }, "PermissionInit").start()
        }
    }

    fun setInitialRootPermissions(appContext: IAndroidAppContext) {
        // Without root access, nothing is attempted.
        if (RootTools.isAccessGiven()) {
            val permissions = arrayOf("android.permission.SYSTEM_ALERT_WINDOW")
            val logger = ObjectLogger(appContext.logger, RootShellHelper::class.java)
            val name = appContext.context.packageName
            for (perm in permissions) {
                try {
                    // substringAfterLast turns "android.permission.SYSTEM_ALERT_WINDOW" into
                    // "SYSTEM_ALERT_WINDOW", giving "appops set <package> SYSTEM_ALERT_WINDOW
                    // allow".
                    val rc = invokeCommand(logger, String.format("appops set %s %s allow", name, perm.substringAfterLast('.')))!!
                    // Success needs exit code 0 and blank output; any printed text is treated as
                    // unexpected and only logged.
                    if (null == rc.first || rc.first != 0 || !StringUtils.isBlank(rc.second)) {
                        logger.warn(String.format("unexpected result from grant permissions %s %s", "" + rc.first, rc.second))
                    } else {
                        logger.debug("invoked grant for " + perm)
                    }
                } catch (e: Exception) {
                    logger.warn("granting $perm has failed ${e.message}")
                }
            }
        }
    }
}
