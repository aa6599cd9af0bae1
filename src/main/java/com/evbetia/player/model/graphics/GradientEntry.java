/*
 * Gson model of one gradient stop, read through its exposed fields.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

/**
 * One colour stop of a gradient: RGB colour, opacity 0 to 1, and position 0 to 1.
 */
public class GradientEntry {

    @Expose
    public int color;

    /**
     * Starts at 1, so a stop whose JSON lacks alpha stays fully opaque; Gson creates the object
     * with the default constructor, which runs this initializer.
     */
    @Expose
    public float alpha = 1;

    @Expose
    public float ratio;
}
