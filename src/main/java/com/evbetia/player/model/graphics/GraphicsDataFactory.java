/*
 * Singleton registry that maps each fill and stroke type string to its data class through
 * ClassFactory's registerClass.
 */
package com.evbetia.player.model.graphics;

import com.evbetia.player.util.ClassFactory;

/**
 * Maps the objectType of fill and stroke JSON to the data class that reads it.
 */
public class GraphicsDataFactory extends ClassFactory<String, IGraphicsData> {

    /**
     * Created eagerly when the class loads, so all five types are registered before getInstance
     * can return.
     */
    private static final GraphicsDataFactory instance = new GraphicsDataFactory();

    /**
     * Private, so this single instance holds the only registrations; a new graphics type has to be
     * registered here.
     */
    private GraphicsDataFactory() {
        registerClass(SolidFillData.TYPE, SolidFillData.class);
        registerClass(LinearGradientData.TYPE, LinearGradientData.class);
        registerClass(RadialGradientData.TYPE, RadialGradientData.class);
        registerClass(SolidStrokeData.TYPE, SolidStrokeData.class);
        registerClass(DashStrokeData.TYPE, DashStrokeData.class);
    }

    public static GraphicsDataFactory getInstance() {
        return instance;
    }
}
