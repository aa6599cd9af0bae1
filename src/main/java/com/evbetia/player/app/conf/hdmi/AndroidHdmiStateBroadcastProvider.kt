/*
 * Tracks HDMI plugging by registering a HdmiPluggingStateBroadcastReceiver for both HDMI plug
 * actions, then reports whatever state that receiver last recorded.
 */
package com.evbetia.player.app.conf.hdmi

import android.content.Context
import android.content.IntentFilter
import com.evbetia.player.app.status.hdmi.HdmiState
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider

class AndroidHdmiStateBroadcastProvider(val context: Context) : IHdmiStateProvider {

    private val hdmiStateReceiver: HdmiPluggingStateBroadcastReceiver = HdmiPluggingStateBroadcastReceiver()

    override fun getCurrentHdmiState(): HdmiState {
        // Stays UNDEFINED until a matching broadcast reaches the receiver after register().
        return hdmiStateReceiver.hdmiState
    }

    override fun register() {
        val plugInIntentFilter = IntentFilter()
        plugInIntentFilter.addAction(HdmiPluggingStateBroadcastReceiver.HDMI_PLUGGED_ACTION)
        plugInIntentFilter.addAction(HdmiPluggingStateBroadcastReceiver.HDMI_AUDIO_PLUG_ACTION)

        context.registerReceiver(hdmiStateReceiver, plugInIntentFilter)
    }

    override fun unregister() {
        // Must follow register(), because Android throws IllegalArgumentException for a receiver
        // that is not registered.
        context.unregisterReceiver(hdmiStateReceiver)
    }
}
