/*
 * Checks CaptureLayoutCalculator.calculate on 1280 by 720 bounds with a 640 by 480 camera,
 * covering aspect fit or fill, mirroring and a 90 degree turn.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Where the camera preview goes inside the capture widget's bounds. */
public class CaptureLayoutTest {

    /**
     * First case worked through: 720 / 480 = 1.5 gives 960 by 720, which leaves (1280 - 960) / 2 =
     * 160 pixels each side, or 80 view units at scale 0.5.
     */
    @Test
    public void thePreviewKeepsItsAspectInsideTheBoundsOrFillsThem() {
        // 640x480 into 1280x720 pixels at view scale 2: a centred 960x720, in view units from x=80
        assertLayout(CaptureLayoutCalculator.calculate(1280, 720, 2, 2, 640, 480, 0, true, false), 960, 720, 80, 0, 0.5f, 0.5f);
        // mirrored: flipped about the left edge, then moved to the fitted rect's right edge
        assertLayout(CaptureLayoutCalculator.calculate(1280, 720, 2, 2, 640, 480, 0, true, true), 960, 720, 560, 0, -0.5f, 0.5f);
        // a camera turned by 90 degrees swaps the preview's sides
        assertLayout(CaptureLayoutCalculator.calculate(1280, 720, 1, 1, 640, 480, 90, true, false), 540, 720, 370, 0, 1, 1);
        // without aspect keeping the preview fills the bounds
        assertLayout(CaptureLayoutCalculator.calculate(1280, 720, 2, 2, 640, 480, 0, false, false), 1280, 720, 0, 0, 0.5f, 0.5f);
        // Mirrored fill: 1280 pixels at scale 0.5 are 640 view units, so the flipped preview is
        // moved to x = 640.
        assertLayout(CaptureLayoutCalculator.calculate(1280, 720, 2, 2, 640, 480, 0, false, true), 1280, 720, 640, 0, -0.5f, 0.5f);
    }

    /**
     * Sizes must match exactly; translations and scales must match within 0.001.
     */
    private static void assertLayout(CaptureLayoutCalculator.LayoutResult layout, int w, int h, float x, float y, float sx, float sy) {
        assertEquals(w, layout.displayWidth);
        assertEquals(h, layout.displayHeight);
        assertEquals(x, layout.translateX, 0.001f);
        assertEquals(y, layout.translateY, 0.001f);
        assertEquals(sx, layout.scaleX, 0.001f);
        assertEquals(sy, layout.scaleY, 0.001f);
    }
}
