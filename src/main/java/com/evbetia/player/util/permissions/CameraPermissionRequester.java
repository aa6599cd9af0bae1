/*
 * Makes many callers share one system permission dialog. request() queues each caller's callback,
 * and only the first queued caller asks Android. onRequestPermissionsResult(), which the activity
 * feeds, hands the one answer to every queued callback and empties the queue.
 */
package com.evbetia.player.util.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evbetia.player.util.function.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the camera (and the microphone, for the live audio of the capture view) at run time.
 * The activity hands its onRequestPermissionsResult to onRequestPermissionsResult().
 */
public class CameraPermissionRequester {

    public static final int REQUEST_CODE = 0x4341;

    /**
     * Holds the callbacks that wait for the dialog in flight, and its own monitor guards it. A
     * non-empty list means a request is already out.
     */
    private static final List<Consumer<Boolean>> pendingCallbacks = new ArrayList<>();

    /**
     * @return true when the camera permission is already granted; otherwise asks for it and
     * returns false, and the callback gets the answer later.
     */
    public static boolean request(Activity activity, Consumer<Boolean> onResult) {
        // Below API 23 permissions are granted at install, so there is nothing to ask. When this
        // returns true, the callback is never called.
        if (Build.VERSION.SDK_INT < 23
                || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        boolean alreadyAsking;
        synchronized (pendingCallbacks) {
            alreadyAsking = !pendingCallbacks.isEmpty();
            pendingCallbacks.add(onResult);
        }
        if (!alreadyAsking) {
            // The camera comes first in this array, which is why the result handler reads index 0.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    REQUEST_CODE);
        }
        return false;
    }

    /**
     * @return true when the result belongs to this requester (it is then handled here).
     */
    public static boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // the first result is the camera's; the microphone is optional
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        List<Consumer<Boolean>> callbacks;
        synchronized (pendingCallbacks) {
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (Consumer<Boolean> callback : callbacks) {
            callback.accept(granted);
        }
        return true;
    }
}
