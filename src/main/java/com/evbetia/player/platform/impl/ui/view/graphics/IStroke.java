/*
 * Each implementation handles one kind of stroke and turns stroke data into an outline drawable
 * for a shape, or configures a Paint to draw that outline.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IStrokeData;

/**
 * Makes the frame (outline) drawable of a shape for one kind of stroke.
 */
public interface IStroke {
    Drawable createFrame(Shape s, IStrokeData strokeData);

    /**
     * Sets up a paint to draw the stroke
     */
    void setupFrame(Paint p, IStrokeData strokeData);
}
