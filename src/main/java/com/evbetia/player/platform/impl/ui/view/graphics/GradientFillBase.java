/*
 * Gives gradient fills a margin-free overload that forwards to the margin overload with all four
 * margins set to zero.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;

public abstract class GradientFillBase implements IFill {

    @Override
    public Drawable createBackground(Shape s, IFillData fillData) {
        return createBackground(s, fillData, 0, 0, 0, 0);
    }
}
