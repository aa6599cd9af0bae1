/*
 * Holds the state that the vertical slice generators share, and fills it in init. Subclasses
 * supply generate and read these public fields; init must run before them, and it re-arms the
 * terminated flag.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

/**
 * Shared state for the vertical generators: every slice shows the whole layout, moved by an
 * offset in layout units.
 */
public abstract class SliceGeneratorV implements ISliceGenerator {
    public Layout totalLayout;
    public PointF scale;
    public TextPaint textPaint;
    public int slicePixelSize;
    /** height of the whole text in layout (unscaled) units */
    public float textTotalHeight;

    /**
     * Volatile so a running generate sees, on its own thread, a flag set from another thread.
     */
    public volatile boolean terminated = false;

    @Override
    public void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint) {
        // Reset here so that a generator terminated earlier can be initialised again.
        terminated = false;
        this.totalLayout = totalLayout;
        this.slicePixelSize = slicePixelSize;
        this.scale = scale;
        this.textPaint = textPaint;
        // Taken once from the layout, so a layout that changes after init is not reflected until
        // init runs again.
        this.textTotalHeight = totalLayout.getHeight();
    }
}
