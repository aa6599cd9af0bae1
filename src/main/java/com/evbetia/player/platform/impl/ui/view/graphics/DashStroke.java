/*
 * Draws a dashed outline by taking the solid stroke drawable and adding a dash path effect to its
 * paint.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.DashStrokeData;
import com.evbetia.player.model.graphics.IStrokeData;

public class DashStroke extends SolidStroke {

    @Override
    public Drawable createFrame(Shape s, IStrokeData strokeData) {
        DashStrokeData dashData = (DashStrokeData) strokeData;
        // The cast to ShapeDrawable holds because SolidStroke.createFrame builds one.
        ShapeDrawable d = (ShapeDrawable) super.createFrame(s, dashData);

        Paint paint = d.getPaint();
        // Intervals alternate on and off lengths: dash 4 and gap 2 draw 4 units, skip 2 and
        // repeat. Phase 0 starts with a dash at the beginning of the path.
        float[] fs = new float[] {dashData.dash, dashData.gap};
        paint.setPathEffect(new DashPathEffect(fs, 0));
        return d;
    }
}
