/*
 * Adds Android-specific access to the general app context: the Android Context, the current
 * activities, video transition and loop modes, runtime properties, application services, a screens
 * database wrapper and restart flags. The default and static helpers connect it back to the base
 * context: message displays send their output to displayMessage, and getRuntimeStore reaches the
 * runtime property store from a plain IAppContext.
 */
package com.evbetia.player.app.conf;

import android.app.Activity;
import android.content.Context;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.db.IScreensDataBaseWrapper;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface IAndroidAppContext extends IAppContext {

    @NotNull
    public default MessageDisplay<Context> createMessageDisplay(Context uiView, Object source) {
        // The display sends messages to displayMessage on the given Android context and tags them
        // with source rather than with the view.
        return new MessageDisplay<>(getLogger(), this::displayMessage, uiView, source);
    }

    static IPropertyStore getRuntimeStore(IAppContext context) {
        // The cast throws ClassCastException when the context passed does not implement this
        // interface.
        return ((IAndroidAppContext)context).getAppRuntimeProperties().getPropertyStore();
    }

    Context getContext();

    /**
     * Convert UI related context to the consumable one
     */
    Context getUiContext(Context context);

    void displayMessage(Context uiView, String message, int color);

    public Activity getCurrentPlayer();

    public Activity getRecentActivity();

    public VideoTransitionMode getVideoTransitionMode();

    public VideoTransitionMode getVideoPresentationMode();

    public VideoLoopMode getVideoLoopMode();

    public void updateVideoTransitionMode();
    public void updateVideoLoopMode();

    public void setPlayerActivity(ViewerActivity viewerActivity);

    public AppRuntimeProperty getAppRuntimeProperties();

    public IApplicationServices getApplicationServices();

    public File getCacheDirectory(String location);

    public void setLoadContext(AppContextBase.LoadContext context);

    public void enableDevice360();

    IScreensDataBaseWrapper getScreensDataBaseWrapper();

    /**
     * Restart flags come in set and clear pairs; each clear reports a boolean result.
     */
    void setFastRestart();

    boolean clearFastRestart();

    void setUpgradeRestart();

    boolean clearUpgradeRestart();

}
