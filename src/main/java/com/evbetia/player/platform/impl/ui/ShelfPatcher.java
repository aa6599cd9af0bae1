/*
 * Decides whether the background view needs a shrunken layout, and builds that layout. A patch is
 * needed only in BACKGROUND video transition mode, with a positive parent height, at least one
 * side over 4096 px and an aspect ratio beyond 8:1 either way. For example, a 20000x1000 parent
 * has ratio 20, so the scale is 20000/4096 = 4.8828125 and the layout is 4096x205 (ceil of 204.8),
 * scaled back up from a top-left pivot.
 */
package com.evbetia.player.platform.impl.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;

// for content larger than 4096 px with a ratio greater than 8:1 (or 1:8)
// the background surface is drawn scaled down (shrinked) and scaled back up

class ShelfPatcher {
    static public final int minPatchSize = 4096;
    static public final float minPatchRatio = 8;

    public ShelfPatcher() {}

    static public boolean isPatchRequired(View parentView) {
        if (parentView != null
            && AndroidAppContext.getInstance().getVideoTransitionMode().equals(VideoTransitionMode.BACKGROUND)
            && parentView.getHeight() > 0) {
            int parentW = parentView.getWidth();
            int parentH = parentView.getHeight();
            float parentRatio = ((float) parentW ) / parentH;
            // A side equal to 4096 or a ratio of exactly 8 does not trigger the patch, because
            // both checks are strict.
            return (parentW > minPatchSize || parentH > minPatchSize
                    ) && (
                    (parentW >= parentH && parentRatio > minPatchRatio)
                            || (parentW < parentH && parentRatio < 1.f/minPatchRatio)
            );
        }
        else
            return false;
    }

    static public FrameLayout.LayoutParams setupBackgroundLayout(View parentView, View backgroundView) {
        if (!isPatchRequired(parentView))
            return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        int parentW = parentView.getWidth();
        int parentH = parentView.getHeight();

        float scale = (float) Math.max(parentW, parentH) / minPatchSize;

        int shrinkedParentW = (int) Math.ceil(parentW / scale);
        int shrinkedParentH = (int) Math.ceil(parentH / scale);

        FrameLayout.LayoutParams newLayout = new FrameLayout.LayoutParams(shrinkedParentW, shrinkedParentH);
        // Pivoting at the top-left corner makes the scaled-up view start at the parent's origin
        // and cover it.
        backgroundView.setPivotX(0);
        backgroundView.setPivotY(0);
        backgroundView.setScaleX(scale);
        backgroundView.setScaleY(scale);
        return newLayout;
    }
}
