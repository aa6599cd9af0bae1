/*
 * Solid stroke data plus dash and gap lengths, identified by its own object type string.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

/**
 * A dashed frame line: dash and gap lengths in pixels.
 */
public class DashStrokeData extends SolidStrokeData {

    public static final String TYPE = "SolidColorDash";

    @Expose
    public float dash;

    @Expose
    public float gap;

    /**
     * Overrides the parent's type, so GraphicsDataFactory and toString treat this as the dashed
     * variant.
     */
    @Override
    public String getObjectType() {
        return TYPE;
    }
}
