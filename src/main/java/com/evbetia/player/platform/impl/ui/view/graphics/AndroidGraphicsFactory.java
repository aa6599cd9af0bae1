/*
 * Chooses fill and stroke drawing handlers by the object type string of the model data, and
 * produces Android drawables from them. One shared instance is built in the static block. Its own
 * IFill and IStroke methods look up the handler on every call and forward to it, so callers can
 * treat the factory as a single fill-and-stroke renderer. createShapeBackground combines both into
 * one drawable, with the fill beneath the frame. The handler maps are public, and reload resets
 * them to the built-in set.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidGraphicsFactory implements IFill, IStroke {

    public static final AndroidGraphicsFactory instance;

    /**
     * Keyed by getObjectType() of the data. One handler object serves every call for its key, and
     * none of the handlers shown keeps fields of its own.
     */
    public Map<String, IStroke> strokeHandlers;
    public Map<String, IFill> fillHandlers;

    static {
        instance = new AndroidGraphicsFactory();
    }

    /**
     * Clears both maps before registering, so entries added from outside are dropped and the
     * factory goes back to three fill and two stroke handlers. Returns this for chaining.
     */
    public AndroidGraphicsFactory reload() {
        fillHandlers.clear();
        fillHandlers.put("SolidColor", new SolidFill());
        fillHandlers.put("LinearGradient", new LinearGradientFill());
        fillHandlers.put("RadialGradient", new RadialGradientFill());
        strokeHandlers.clear();
        strokeHandlers.put("SolidColorStroke", new SolidStroke());
        strokeHandlers.put("SolidColorDash", new DashStroke());

        return this;
    }

    public AndroidGraphicsFactory() {
        strokeHandlers = new HashMap<String, IStroke>(2);
        fillHandlers = new HashMap<String, IFill>(3);
        // reload needs both maps, so it runs only after they exist.
        reload();
    }

    /**
     * An unregistered type throws RuntimeException naming the type instead of returning null. A
     * null data argument fails at the getObjectType call.
     */
    public IStroke getStroke(IStrokeData data) {
        IStroke result = strokeHandlers.get(data.getObjectType());
        if (result == null) {
            throw new RuntimeException("stroke handler not found for " + data.getObjectType());
        }
        return result;
    }

    public IFill getFill(IFillData data) {
        IFill result = fillHandlers.get(data.getObjectType());
        if (result == null) {
            throw new RuntimeException("fill handler not found for " + data.getObjectType());
        }
        return result;
    }

    @Override
    public Drawable createFrame(Shape s, IStrokeData strokeData) {
        return getStroke(strokeData).createFrame(s, strokeData);
    }


    @Override
    public void setupFrame(Paint p, IStrokeData strokeData) {
        getStroke(strokeData).setupFrame(p, strokeData);
    }

    @Override
    public Drawable createBackground(Shape s, IFillData fillData) {
        return getFill(fillData).createBackground(s, fillData);
    }


    @Override
    public Drawable createBackground(Shape s, IFillData fillData, int marginLeft, int marginTop, int marginRight,
                                     int marginBottom) {
        return getFill(fillData).createBackground(s, fillData, marginLeft, marginTop, marginRight, marginBottom);
    }

    /**
     * Either argument may be null. With both null it returns null, and with one it returns that
     * drawable itself. With both it wraps them in a LayerDrawable, whose first layer is drawn
     * first, so the fill sits under the frame.
     */
    public Drawable createShapeBackground(Shape s, IFillData fillData, IStrokeData stroke) {
        List<Drawable> presenterDraw = new ArrayList<Drawable>();
        Drawable background;

        // Maintaining the Z-order for shapes, first draw a background, then a frame

        if (fillData != null) {
            presenterDraw.add(instance.createBackground(s, fillData));
        }

        if (stroke != null) {
            presenterDraw.add(instance.createFrame(s, stroke));
        }

        if (presenterDraw.size() > 0) {

            if (presenterDraw.size() == 1) {
                background = presenterDraw.get(0);
            } else {
                background = new LayerDrawable(presenterDraw.toArray(new Drawable[0]));
            }

            return background;
        }

        return null;
    }
} //AndroidGraphicsFactory
