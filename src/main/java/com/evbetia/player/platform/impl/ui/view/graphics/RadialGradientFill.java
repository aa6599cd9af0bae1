/*
 * Builds a radial gradient background whose shader is rebuilt for each new drawable size. The
 * gradient is a circle with a radius of half the shorter side, centred at (r, r). A local scale
 * matrix stretches it along the longer side so it fills a box that isn't square. The margin
 * arguments are not used by the shader.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.RadialGradientData;

public class RadialGradientFill extends GradientFillBase {

    @Override
    public Drawable createBackground(Shape s, IFillData fillData, final int marginLeft, final int marginTop, final
    int marginRight, final int marginBottom) {
        final RadialGradientData gradientData = (RadialGradientData) fillData;

        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                float r = (float) Math.min(width, height) / 2;
                // A side of zero gives r = 0. Returning null then means there is no gradient
                // shader for this size, rather than one of zero radius.
                if (r <= 0) {
                    return null;
                }
                RadialGradient rg = new RadialGradient(r, r, r,
                        gradientData.getColors(), gradientData.getRatios(),
                        Shader.TileMode.CLAMP);
                if (width > 0 && height > 0 && width != height) {
                    // Stretch the circular gradient along the longer side
                    Matrix localM = new Matrix();
                    if (width > height) {
                        // Scaling about the origin moves the centre too: width 200 and height 100
                        // give r = 50 and a factor of 2. The centre (50, 50) then maps to (100,
                        // 50) and the horizontal radius becomes 100, matching the box.
                        localM.setScale((float) width / height, 1);
                    } else {
                        localM.setScale(1, (float) height / width);
                    }
                    rg.setLocalMatrix(localM);
                }

                return rg;
            }
        };

        PaintDrawable p = new PaintDrawable();
        p.setShape(s);
        p.setShaderFactory(sf);
        p.setDither(true);
        return p;
    }
}
