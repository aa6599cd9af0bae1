/*
 * Computes the size, offset and scale for a camera preview view inside bounds given in pixels. The
 * view is laid out at pixel size and scaled by 1/viewScale to cancel the parent's scale, and
 * offsets are divided by that scale for the same reason. With keepAspectRatio, the box is the
 * rectangle GraphicsUtil.fitRect returns for the preview's ratio, with width and height swapped
 * for 90 and 270 degree orientations. Without it, the full bounds are used. A horizontal flip
 * negates scaleX and moves translateX to the box's right edge, because with a top-left pivot the
 * mirrored view extends leftward.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.ui.graphics.Rect;

final class CaptureLayoutCalculator {

    public CaptureLayoutCalculator() {
    }

    public static LayoutResult calculate(int boundsWidth,
                                  int boundsHeight,
                                  float viewScaleX,
                                  float viewScaleY,
                                  int previewWidth,
                                  int previewHeight,
                                  int displayOrientation,
                                  boolean keepAspectRatio,
                                  boolean flipHorizontally) {
        // Callers must pass non-zero scales; CameraCaptureView rejects zero before calling.
        float baseScaleX = 1 / viewScaleX;
        float baseScaleY = 1 / viewScaleY;
        float scaleX = flipHorizontally ? -baseScaleX : baseScaleX;
        float scaleY = baseScaleY;
        int displayWidth;
        int displayHeight;
        float translateX;
        float translateY;

        if (keepAspectRatio) {
            float ratio;
            // A 1280×720 preview gives a ratio of 1.778 at 0 or 180 degrees, and 720 / 1280 =
            // 0.5625 (portrait) at 90 or 270.
            if (displayOrientation == 0 || displayOrientation == 180) {
                ratio = (float) previewWidth / previewHeight;
            } else {
                ratio = (float) previewHeight / previewWidth;
            }
            Rect dstRect = GraphicsUtil.fitRect(boundsWidth, boundsHeight, ratio);
            displayWidth = dstRect.right - dstRect.left;
            displayHeight = dstRect.bottom - dstRect.top;

            if (flipHorizontally) {
                // The offset points at the box's right edge. For example, left 100 and width 600
                // at scale 2 give 350.
                translateX = (dstRect.left + displayWidth) / viewScaleX;
            } else {
                translateX = dstRect.left / viewScaleX;
            }

            translateY = dstRect.top / viewScaleY;
        } else {
            displayWidth = boundsWidth;
            displayHeight = boundsHeight;

            // Flipped without aspect fitting, the view is shifted by its full width so that its
            // mirror image covers the bounds.
            translateX = flipHorizontally ? displayWidth / viewScaleX : 0;
            translateY = 0;
        }

        return new LayoutResult(displayWidth, displayHeight, translateX, translateY, scaleX, scaleY);
    }

    public static final class LayoutResult {
        public final int displayWidth;
        public final int displayHeight;
        public final float translateX;
        public final float translateY;
        public final float scaleX;
        public final float scaleY;

        public LayoutResult(int displayWidth,
                     int displayHeight,
                     float translateX,
                     float translateY,
                     float scaleX,
                     float scaleY) {
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.translateX = translateX;
            this.translateY = translateY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }
}
