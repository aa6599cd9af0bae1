/*
 * Sends HDMI broadcasts through the Robolectric application and, after each one, reads the
 * "hdmiState" entry of the player status's HDMI map. The test registers no receiver itself, so the
 * app's receiver must handle these actions. The order of the broadcasts matters: the last one
 * proves nothing changes, so it needs the state left by the one before it.
 */
package com.evbetia.player.app.conf.hdmi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.AudioManager;

import com.evbetia.player.app.conf.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** HDMI plug broadcasts set the HDMI state of the player status. */
@RunWith(RobolectricTestRunner.class)
public class HdmiStateTest {

    @Test
    public void plugBroadcastsChangeTheStatus() {
        broadcast(new Intent(HdmiPluggingStateBroadcastReceiver.HDMI_PLUGGED_ACTION).putExtra("state", true));
        assertEquals("connected", hdmiState());
        // The audio plug action also sets the state. A plug state of 0 gives "disconnected".
        broadcast(new Intent(HdmiPluggingStateBroadcastReceiver.HDMI_AUDIO_PLUG_ACTION).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0));
        assertEquals("disconnected", hdmiState());
        // Sent without the "state" extra, so any change would have to come from a default value;
        // none is applied.
        broadcast(new Intent(HdmiPluggingStateBroadcastReceiver.HDMI_PLUGGED_ACTION));
        assertEquals("without its extra the state stays", "disconnected", hdmiState());
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues delivery. Idling the main looper runs the receiver before the
        // status is read.
        ShadowLooper.idleMainLooper();
    }

    private static Object hdmiState() {
        return AppContext.getInstance().getPlayerStatus().getHdmiStatus().getStatusMap().get("hdmiState");
    }
}
