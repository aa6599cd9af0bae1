/*
 * Gradient data that is registered in GraphicsDataFactory under its linear type string.
 */
package com.evbetia.player.model.graphics;

public class LinearGradientData extends GradientBaseData {

    public static final String TYPE = "LinearGradient";

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
