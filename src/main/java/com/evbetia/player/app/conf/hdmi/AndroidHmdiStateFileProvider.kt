/*
 * Reads the HDMI connection state from a sysfs file, and after the first missing file or read
 * error stops reading it for every instance in the process. register and unregister do nothing, so
 * the state can be queried at any time.
 */
package com.evbetia.player.app.conf.hdmi

import com.evbetia.player.app.status.hdmi.HdmiState
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider
import com.evbetia.player.model.base.Loggable
import java.io.File
import java.nio.charset.Charset
import org.apache.commons.io.FileUtils

/**
 * Try to get the current HDMI state from a systemfile
 */
class AndroidHmdiStateFileProvider : Loggable(), IHdmiStateProvider {

    companion object {
        @Volatile
        var hdmiDetectFailed: Boolean = false // Once set, the file is no longer read
    }

    override fun getCurrentHdmiState(): HdmiState {
        return getHdmiState()
    }

    private fun getHdmiState(): HdmiState {
        var result = HdmiState.UNDEFINED

        if (!hdmiDetectFailed) {
            val hdmiFilePath = "/sys/class/display/display0.HDMI/connect"
            val hdmiFile = File(hdmiFilePath)

            try {
                if (hdmiFile.exists()) {
                    val status = FileUtils.readFileToString(hdmiFile, Charset.defaultCharset())

                    // Trimming removes a trailing newline, so "1\n" gives CONNECTED; any other
                    // content, such as "0" or an empty file, gives DISCONNECTED.
                    result = if ("1" == status.trim()) HdmiState.CONNECTED else HdmiState.DISCONNECTED

                    logInfo("HDMI status: ${result.getName()}")
                } else {
                    hdmiDetectFailed = true
                }
            } catch (e: Exception) {
                logWarning("Unable to get the HDMI status from '$hdmiFilePath'", e)
                hdmiDetectFailed = true
            }
        }

        return result
    }

    override fun register() {
        //no-op
    }

    override fun unregister() {
        //no-op
    }
}
