/*
 * Turns every accessibility event into a local broadcast. A static volatile flag records whether
 * the system has connected the service: it is set on connection and cleared on unbind or destroy.
 * The flag therefore reflects the binding, not whether events are still arriving.
 */
package com.evbetia.player.app.services.restore;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Accessibility service that reports user interaction when no overlay can be drawn: each event is
 * passed on in-process as a {@link ViewerRestoreService#USER_INTERACTION_ACTION} broadcast, which
 * restarts the restore countdown.
 */
public class UserInteractionListenerService extends AccessibilityService {
    public static volatile boolean isServiceRunning;

    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        isServiceRunning = true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The event is not inspected, and the intent carries no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ViewerRestoreService.USER_INTERACTION_ACTION));
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared here as well as in onDestroy, so the flag drops whichever callback comes first.
        isServiceRunning = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        super.onDestroy();
    }
}
