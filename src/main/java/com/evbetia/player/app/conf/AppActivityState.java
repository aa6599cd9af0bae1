/*
 * Keeps a weak reference to the activity that most recently reached created, started or resumed,
 * so other code can reach the current screen without keeping a destroyed activity in memory.
 * Pause, stop and save-state callbacks leave the reference alone, so getRecentActivity can return
 * a paused or stopped activity. It returns null before the first callback, after that activity is
 * destroyed, or once the garbage collector has reclaimed it.
 */
package com.evbetia.player.app.conf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class AppActivityState implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts out holding null, so readers get null until the first lifecycle callback; the methods
     * that touch it are synchronized so a reader on another thread sees the latest swap.
     */
    private WeakReference<Activity> recentActivityRef = new WeakReference<>(null);

    public synchronized Activity getRecentActivity() {
        return recentActivityRef.get();
    }

    private synchronized void setRecentActivity(Activity activity) {
        recentActivityRef = new WeakReference<>(activity);
    }

    /**
     * Clears only when the destroyed activity is the one held, compared by identity, so destroying
     * an older activity does not drop a newer one.
     */
    private synchronized void clearActivity(Activity activity) {
        Activity recentActivity = recentActivityRef.get();
        if (recentActivity == activity) {
            recentActivityRef = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        setRecentActivity(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        setRecentActivity(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        setRecentActivity(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        clearActivity(activity);
    }
}
