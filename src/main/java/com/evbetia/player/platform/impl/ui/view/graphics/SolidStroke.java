/*
 * Outlines a shape with a solid coloured stroke. createFrame wraps the shape in a ShapeDrawable
 * and styles its paint through setupFrame, which callers can also apply to any Paint of their own.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.SolidStrokeData;

public class SolidStroke implements IStroke {

    @Override
    public Drawable createFrame(Shape s, IStrokeData strokeData) {
        ShapeDrawable d = new ShapeDrawable(s);
        setupFrame(d.getPaint(), strokeData);
        return d;
    }

    @Override
    public void setupFrame(Paint p, IStrokeData strokeData) {
        // The width comes from the interface method, while colour and alpha need the
        // SolidStrokeData cast. DashStroke data passes through this method too.
        SolidStrokeData solidData = (SolidStrokeData) strokeData;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeData.getFrameWidth());
        p.setColor(GraphicsUtil.getColorValue(solidData.color, solidData.alpha));
    }
}
