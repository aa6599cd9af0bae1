/*
 * Decides whether video-frame extraction should use the software extractor, based on one device
 * check and two environment settings.
 */
package com.evbetia.player.platform.impl.media;

import android.os.Build;

import com.evbetia.player.app.conf.IAppContext;

public class FrameLoaderSettings {
    /** Software extractor preferred** */
    public static final String PREF_SOFT_EXTRACTOR_PREFERRED = "videoTransitionFramePreferSoft";
    /**
     * Computed once when the class loads, so the Build values are read only a single time.
     */
    public static final boolean isPreferSoftwareExtractorPlatform = isPreferSoftwareExtractorPlatform();

    public static boolean isPreferSoftwareExtractorPlatform() {
        // SDK level 28, the model and the hardware must all match together for the device check to
        // pass.
        return Build.VERSION.SDK_INT == 28 && "DS02".equals(Build.MODEL) && "rk30board".equals(Build.HARDWARE);
    }

    public static boolean isSoftwareExtractorPreferred(IAppContext appContext) {
        // On the matching device the preference holds no matter what is configured. Everywhere
        // else the videoTransitionFramePreferSoft setting decides, and it is false by default.
        if (isPreferSoftwareExtractorPlatform) return true;
        return appContext.getEnvConf().getBool(PREF_SOFT_EXTRACTOR_PREFERRED, false);
    }

    /** Software extractor forced** */
    public static final String PREF_SOFT_EXTRACTOR_FORCED = "videoTransitionFrameForceSoft";

    /**
     * Forcing depends only on the videoTransitionFrameForceSoft setting. There is no device check
     * here.
     */
    public static  boolean isSoftwareExtractorForced(IAppContext appContext) {
        return appContext.getEnvConf().getBool(PREF_SOFT_EXTRACTOR_FORCED, false);
    }
}
