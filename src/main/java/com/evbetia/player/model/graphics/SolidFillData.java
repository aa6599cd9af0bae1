/*
 * A single-color fill that defaults to black, fully opaque, reported under the type name
 * SolidColor.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidFillData extends GraphicsData implements IFillData, Cloneable {

    public static final String TYPE = "SolidColor";

    @Expose
    public int color = 0x000000;

    @Expose
    public float alpha = 1;

    /**
     * Alpha stays at 1, so the fill is opaque.
     */
    public SolidFillData(int color) {
        this.color = color;
    }

    public SolidFillData(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
    }

    @Override
    public String toString() {
        return "SolidFillData{" + "color=" + color + ", alpha=" + alpha + ", " + super.toString() + '}';
    }

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
