/*
 * Static helpers that pack an alpha into a color, fit a box of a given aspect ratio into bounds,
 * and pick readable text for a background.
 */
package com.evbetia.player.model.graphics;

import com.evbetia.player.ui.graphics.Rect;

public class GraphicsUtil {

    /**
     * Alpha should lie between 0 and 1, and color's top byte should be empty, since the two are
     * ORed: 0x336699 at 0.5 gives 0x7F336699.
     */
    public static int getColorValue(int color, float alpha) {
        return ((int) (0xFF * alpha) << 24) | color;
    }

    public static Rect fitRect(int boundsWidth, int boundsHeight, float aspectRatio) {
        return fitRect(boundsWidth, boundsHeight, aspectRatio, null);
    }

    /**
     * Centers the largest box of the given width-to-height ratio in the bounds and writes it into
     * result when one is given. 100x100 at 2.0 gives full width with top 25 and bottom 75. 300x100
     * gives full height with left 50 and right 250.
     */
    public static Rect fitRect(int boundsWidth, int boundsHeight, float aspectRatio, Rect result) {
        if (result == null) {
            result = new Rect();
        }
        if (boundsWidth < boundsHeight * aspectRatio) {
            result.left = 0;
            result.right = boundsWidth;

            int dh = (int) (boundsHeight - boundsWidth / aspectRatio);
            result.top = dh / 2;
            result.bottom = boundsHeight - dh / 2;
        } else {
            result.top = 0;
            result.bottom = boundsHeight;

            int dw = (int) (boundsWidth - boundsHeight * aspectRatio);
            result.left = dw / 2;
            result.right = boundsWidth - dw / 2;
        }
        return result;
    }

    public static int getTextColorForBg(int color) {
        // The alpha bits are ignored. White gets 0xFF333333, while pure blue weighs 29 and gets
        // 0xFFFAFAFA.
        int R = (color >> 16) & 0xFF;
        int G = (color >> 8) & 0xFF;
        int B = (color) & 0xFF;
        // dark text on bright backgrounds, light text on dark ones
        return ((R * 299 + G * 587 + B * 114) / 1000) > 0x00000085 ? 0xFF333333 : 0xFFFAFAFA;
    }
}
