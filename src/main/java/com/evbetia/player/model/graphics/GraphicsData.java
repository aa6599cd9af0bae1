/*
 * Abstract base that leaves getObjectType to subclasses and prints only the type, for example
 * objectType=LinearGradient.
 */
package com.evbetia.player.model.graphics;

/**
 * Base of the fill and stroke data classes.
 */
public abstract class GraphicsData implements IGraphicsData {

    @Override
    public String toString() {
        return "objectType=" + getObjectType();
    }
}
