/*
 * Adapts an Android View to the region-view interface by building Drawables for its background.
 * Each setter replaces the view's whole background, so the last call wins: a plain color, a
 * rounded ShapeDrawable, a stroked GradientDrawable, a rectangle shape built by the graphics
 * factory, or an image decoded from a file.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.ui.view.IRegionView;

import java.io.File;

public class RegionViewBridge extends ViewBridge implements IRegionView {

    public RegionViewBridge(View view) {
        super(view);
    }

    @Override
    public Object getBackground() {
        return view.getBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        view.setBackgroundColor(color);
    }

    @Override
    public void setRoundedBackgroundColor(int color, int cornenrRadius) {
        // RoundRectShape takes eight radii, an x and a y for each of the four corners, so
        // repeating the one radius gives equal circular corners; the null inset arguments make a
        // solid shape rather than a ring.
        ShapeDrawable bkg = new ShapeDrawable(new RoundRectShape(new float[] { cornenrRadius, cornenrRadius, cornenrRadius, cornenrRadius,
                cornenrRadius, cornenrRadius, cornenrRadius, cornenrRadius }, null, null));
        bkg.getPaint().setColor(color);
        view.setBackground(bkg);
    }

    @Override
    public void setRoundedBackgroundColor(int color, int cornenrRadius, int strokeWidth, int strokeColor) {
        // A GradientDrawable is used here because it can draw a border stroke as well as a fill
        // and rounded corners.
        GradientDrawable bkg = new GradientDrawable();
        bkg.setColor(color);
        bkg.setCornerRadius(cornenrRadius);
        bkg.setStroke(strokeWidth, strokeColor);
        view.setBackground(bkg);
    }

    @Override
    public void setBackground(Object background) {
        // Only Drawable objects can be applied; any other object and null both clear the
        // background, and only a non-null unsupported object is logged first.
        if (background instanceof Drawable) {
            view.setBackground((Drawable) background);
        } else {
            if (background != null) {
                logError("unsupported background object " + background);
            }
            view.setBackground(null);
        }
    }

    @Override
    public void setBackground(IFillData fill, IStrokeData frame) {
        view.setBackground(AndroidGraphicsFactory.instance.createShapeBackground(new RectShape(), fill, frame));
    }

    @Override
    public void setBackgroundImage(File backgroundImage) {
        // Drawable.createFromPath returns null when the file cannot be decoded, which leaves the
        // view with no background.
        view.setBackground(Drawable.createFromPath(backgroundImage.getPath()));
    }
}
