/*
 * Runs a command as root and reduces the helper's nullable pair of exit status and output to
 * either the output text or an exception.
 */
package com.evbetia.player.app.devicemanagement.data

import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.util.shell.RootShellHelper
import javax.inject.Inject
import javax.inject.Singleton

/** Runs shell commands as root through [RootShellHelper]. */
@Singleton
class RootCommandRunner @Inject constructor(
    logger: ILogger
) {
    private val objectLogger = ObjectLogger(logger, this)

    /** Returns the command's output; throws when the command cannot run or exits non-zero. */
    fun run(command: String): String {
        val result = RootShellHelper.invokeCommand(objectLogger, command)
            ?: throw IllegalStateException("Root command produced no result: $command")
        // result.first is the exit status, and any non-zero value throws with the code and output
        // text, so a failed command never reaches the caller as a success.
        if (result.first != 0) {
            throw IllegalStateException("Root command failed (${result.first}): $command ${result.second}")
        }
        // An exit of 0 with null output returns an empty string.
        return result.second ?: ""
    }
}
