/*
 * Tracks whether any activity is in the foreground, using activity lifecycle callbacks. A start
 * count rises on start and falls on stop. Resume and pause set the flag directly, and stop or
 * destroy recompute it from the count.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class LifecycleAwareApp extends Application implements Application.ActivityLifecycleCallbacks {

    private Boolean isAppInForeground = false;

    private int startedActivityCount = 0;

    public void setIsAppInForeground(Boolean isInForeground) {
        this.isAppInForeground = isInForeground;
    }

    public Boolean getAppInForeground() { return isAppInForeground; }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        setIsAppInForeground(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setIsAppInForeground(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Switching activities gives pause → false, then the next activity's resume → true, so the
        // flag is briefly false.
        setIsAppInForeground(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The floor at zero keeps an unmatched stop from making the count negative.
        if (startedActivityCount > 0) {
            startedActivityCount--;
        }
        setIsAppInForeground(startedActivityCount > 0);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        setIsAppInForeground(startedActivityCount > 0);
    }
}
