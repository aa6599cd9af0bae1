/*
 * Describes a generator that fills slices of laid-out text for rolling text rendering. Call init
 * once per layout, then generate for each slice; setTerminated lets another thread stop a generate
 * that is running.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

/**
 * Cuts the laid-out text into slices of a fixed pixel size along the scroll direction.
 */
public interface ISliceGenerator {
	/**
	 * Stores the layout, the slice size in pixels, the scale and the paint that later generate
	 * calls use.
	 */
	void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint);

	/**
	 * Fills the slice starting at text position startPos, placed startOffset into the slice
	 */
	void generate(TextSlice slice, int startPos, float startOffset);

	/**
	 * Makes a running generate return early
	 */
	void setTerminated();
}
