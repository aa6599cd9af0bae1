/*
 * Each implementation handles one kind of fill and turns fill data into a background drawable for
 * a shape; an overload keeps pixel margins clear on each side.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;

/**
 * Makes the background drawable of a shape for one kind of fill.
 */
public interface IFill {
    Drawable createBackground(Shape s, IFillData fillData);

    /**
     * The fill keeps the given margins (pixels) free on each side
     */
    Drawable createBackground(Shape s, IFillData fillData, int marginLeft, int marginTop, int marginRight, int marginBottom);
}
