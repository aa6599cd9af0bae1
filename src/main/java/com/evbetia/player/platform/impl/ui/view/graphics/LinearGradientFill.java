/*
 * Builds a linear gradient background whose shader is recreated through a ShaderFactory each time
 * the drawable's size changes. The rotation from the data is snapped to a multiple of 45 degrees
 * and folded into four directions. The end points are pushed outward by the margins, so the ramp
 * spans the enlarged box. Colours and ratios come straight from the data, and CLAMP repeats the
 * edge colours past the end points.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.LinearGradientData;

public class LinearGradientFill extends GradientFillBase {

    @Override
    public Drawable createBackground(Shape s, IFillData fillData, final int marginLeft, final int marginTop, final
    int marginRight, final int marginBottom) {

        final LinearGradientData gradientData = (LinearGradientData) fillData;
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {
                // Rounds to the nearest 45 degree step: rotation 100 gives 100 / 45 = 2.22, which
                // rounds to 2, so a becomes 90 and the vertical case applies.
                int angle = (int) Math.round(gradientData.rotation / 45.0);
                float x1, x2, y1, y2;

                /*
                  Calculate the gradient end points for rotations snapped to
                  45 degree steps, extending the box by the margins.
                 */


                int a = angle * 45;

                // The angle is reduced modulo 180 into the range -45..134. 225 gives 45, 135 gives
                // -45 and -90 gives 90.
                switch (((a + 45) % 180 + 180) % 180 - 45) {
                    // Diagonal case: with width 100, height 50 and no margins, h1 + w1 = 150, so
                    // the ramp runs from (0, 0) to (75, 75).
                    case 45:
                        float h1 = height + marginTop + marginBottom;
                        float w1 = width + marginLeft + marginRight;
                        x1 = -marginLeft;
                        y1 = -marginTop;
                        x2 = (h1 + w1) / 2 - marginLeft;
                        y2 = (h1 + w1) / 2 - marginTop;
                        break;
                    case -45:
                        float h2 = height + marginTop + marginBottom;
                        float w2 = width + marginLeft + marginRight;
                        x1 = -marginLeft;
                        y1 = height + marginBottom;
                        x2 = (h2 + w2) / 2 - marginLeft;
                        y2 = (h2 - w2) / 2 - marginTop;
                        break;

                    // Vertical ramp from the top margin edge to the bottom margin edge, with x
                    // held at 0.
                    case 90:
                        x1 = 0;
                        y1 = -marginTop;
                        x2 = 0;
                        y2 = height + marginBottom;
                        break;

                    // Covers the folded value 0, which includes rotations near 0 and near 180, and
                    // gives a horizontal ramp from the left margin edge to the right margin edge.
                    default:
                        x1 = -marginLeft;
                        y1 = 0;
                        x2 = width + marginRight;
                        y2 = 0;
                        break;
                }

                return new LinearGradient(
                        x1, y1, x2, y2,
                        gradientData.getColors(), gradientData.getRatios(),
                        Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable p = new PaintDrawable();
        p.setShape(s);
        p.setShaderFactory(sf);
        // Dithering lessens colour banding across the ramp.
        p.setDither(true);
        return p;
    }

} //LinearGradientFill
