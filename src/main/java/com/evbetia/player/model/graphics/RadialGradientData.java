package com.evbetia.player.model.graphics;

/**
 * Gradient data that is registered in GraphicsDataFactory under its radial type string.
 */
public class RadialGradientData extends GradientBaseData {

    public static final String TYPE = "RadialGradient";

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
