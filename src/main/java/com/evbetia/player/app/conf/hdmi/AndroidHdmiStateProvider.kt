/*
 * Combines the broadcast-based and the file-based HDMI sources into one provider. It asks them in
 * a fixed order and forwards register and unregister to each.
 */
package com.evbetia.player.app.conf.hdmi

import android.content.Context
import com.evbetia.player.app.status.hdmi.HdmiState
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider
import com.evbetia.player.model.base.Loggable

class AndroidHdmiStateProvider(context: Context) : Loggable(), IHdmiStateProvider {

    private val providers: ArrayList<IHdmiStateProvider> = ArrayList()

    init {
        // Order is priority: the broadcast source is asked first, and the file only as a fallback.
        providers.add(AndroidHdmiStateBroadcastProvider(context))
        providers.add(AndroidHmdiStateFileProvider())
    }

    override fun getCurrentHdmiState(): HdmiState {
        return getHdmiState()
    }

    private fun getHdmiState(): HdmiState {
        providers.forEach {
            val hdmiState = it.getCurrentHdmiState()

            // Example: before any broadcast the receiver reports UNDEFINED, so a file reading of
            // "1" gives CONNECTED; once a broadcast arrives, its value wins.
            if (hdmiState != HdmiState.UNDEFINED) {
                return hdmiState
            }
        }

        return HdmiState.UNDEFINED
    }

    override fun register() {
        providers.forEach {
            it.register()
        }
    }

    override fun unregister() {
        providers.forEach {
            it.unregister()
        }
    }
}
