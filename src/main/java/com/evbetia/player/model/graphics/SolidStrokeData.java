/*
 * A single-color stroke with caps, joints and weight, reported under the type name
 * SolidColorStroke.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidStrokeData extends GraphicsData implements IStrokeData {
    public static final String TYPE = "SolidColorStroke";

    @Expose
    public int color = 0x000000;

    @Expose
    public float alpha = 1;

    @Expose
    public String caps;

    @Expose
    public String joints;

    @Expose
    public float weight;

    /**
     * Leaves the stroke black, opaque and at weight 0.
     */
    public SolidStrokeData() {
    }

    public SolidStrokeData(int color, float weight) {
        this.color = color;
        this.weight = weight;
    }

    @Override
    public int getFrameWidth() {
        // an unset weight falls back to 2
        if (weight == 0) {
            weight = 2;
        }
        return Math.round(weight);
    }

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
