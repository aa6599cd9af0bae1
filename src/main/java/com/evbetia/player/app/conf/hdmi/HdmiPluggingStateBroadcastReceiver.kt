/*
 * Records the latest HDMI state from two system broadcasts: the audio-plug broadcast carries an
 * int plug state, and the HDMI-plugged one carries a boolean "state" extra. Both write the same
 * hdmiState, so whichever arrived last wins, and an intent without its extra keeps the previous
 * value.
 */
package com.evbetia.player.app.conf.hdmi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.status.hdmi.HdmiState

@Suppress("DEPRECATION")
class HdmiPluggingStateBroadcastReceiver : BroadcastReceiver() {

    companion object {
        const val HDMI_AUDIO_PLUG_ACTION = "android.media.action.HDMI_AUDIO_PLUG"
        const val HDMI_PLUGGED_ACTION = "android.intent.action.HDMI_PLUGGED"
        const val STATE_EXTRA = "state"
    }

    /**
     * Fetched at construction, so AppContext must already hold a logger when the receiver is
     * created.
     */
    val logger: ILogger = AppContext.getInstance().getLogger()

    // Makes the hdmiState retrievable
    var hdmiState: HdmiState = HdmiState.UNDEFINED
        /**
         * Only onReceive changes it; readers such as AndroidHdmiStateBroadcastProvider see
         * UNDEFINED until a usable broadcast arrives.
         */
        private set

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            HDMI_AUDIO_PLUG_ACTION -> {
                readPlugState(intent)
            }
            HDMI_PLUGGED_ACTION -> {
                readState(intent)
            }
        }

        // Runs for any action, so unknown actions are logged without changing the state.
        logger.info(this, "onReceived Action: ${intent.action} HDMIState: $hdmiState")
    }

    private fun readPlugState(intent: Intent) {
        if (intent.hasExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE)) {
            val plugState = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1)

            logger.debug(this, "readPlugState. ${AudioManager.EXTRA_AUDIO_PLUG_STATE}: $plugState")

            // Values other than 0 and 1, such as the -1 default, leave the state unchanged.
            when (plugState) {
                0 -> {
                    hdmiState = HdmiState.DISCONNECTED
                }
                1 -> {
                    hdmiState = HdmiState.CONNECTED
                }
            }
        }
    }

    private fun readState(intent: Intent) {
        if (intent.hasExtra(STATE_EXTRA)) {
            val state = intent.getBooleanExtra(STATE_EXTRA, false)

            logger.debug(this, "ReadState. $STATE_EXTRA: $state")

            hdmiState = if (state) {
                HdmiState.CONNECTED
            } else {
                HdmiState.DISCONNECTED
            }
        }
    }
}
