/*
 * Fills a shape with one colour, built through GraphicsUtil from the data's colour and alpha,
 * using a ShapeDrawable with a fill-style paint.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.SolidFillData;

public class SolidFill implements IFill {

    @Override
    public Drawable createBackground(Shape s, IFillData fillData) {
        // The data must be SolidFillData, or this cast throws ClassCastException.
        SolidFillData solidData = (SolidFillData) fillData;

        ShapeDrawable d = new ShapeDrawable(s);
        d.getPaint().setStyle(Paint.Style.FILL);
        d.getPaint().setColor(GraphicsUtil.getColorValue(solidData.color, solidData.alpha));

        return d;
    }

    /**
     * Margins have no effect on a flat colour, so this overload ignores them and forwards to the
     * plain one.
     */
    @Override
    public Drawable createBackground(Shape s, IFillData fillData, int marginLeft, int marginTop, int marginRight,
                                     int marginBottom) {
        return createBackground(s, fillData);
    }

}
