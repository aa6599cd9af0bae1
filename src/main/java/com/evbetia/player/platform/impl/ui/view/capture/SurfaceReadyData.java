/*
 * Carries a preview surface's holder, format and size together, in final fields that cannot be
 * reassigned once the snapshot is taken.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.view.SurfaceHolder;

/**
 * The surface of a preview view as it was last reported ready.
 */
public class SurfaceReadyData {
    public final SurfaceHolder holder;
    public final int format;
    public final int width;
    public final int height;

    public SurfaceReadyData(SurfaceHolder holder, int format, int width, int height) {
        this.holder = holder;
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
