/*
 * Base for gradient fills. It holds ordered color stops and a rotation and turns the stops into
 * parallel color and ratio arrays. getColors and getRatios return one element per entry, in entry
 * order, and empty arrays when there are no entries.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public abstract class GradientBaseData extends GraphicsData implements IFillData, Cloneable {

    @Expose
    public List<GradientEntry> entries = new ArrayList<>();

    @Expose
    public float rotation = 0;

    public int[] getColors() {

        if (entries == null || entries.isEmpty()) {
            return new int[0];
        }

        int[] colors = new int[entries.size()];
        for (int i = 0; i < colors.length; i++) {
            GradientEntry entry = entries.get(i);
            // The stop's alpha becomes the top byte of its color.
            colors[i] = GraphicsUtil.getColorValue(entry.color, entry.alpha);
        }
        return colors;
    }

    public float[] getRatios() {

        if (entries == null || entries.isEmpty()) {
            return new float[0];
        }

        float[] ratios = new float[entries.size()];
        for (int i = 0; i < ratios.length; i++) {
            ratios[i] = entries.get(i).ratio;
        }

        return ratios;
    }
}
