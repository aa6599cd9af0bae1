/*
 * Adds per-frame drawing on a canvas that is set before drawing and cleared to null afterwards.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.graphics.Canvas;

/**
 * A renderer that draws on an Android canvas.
 */
public interface ICanvasRenderer extends IRenderer {
	/**
	 * @param canvas canvas for the next frame, or null after it
	 */
	void setCanvas(Canvas canvas);

	void onDrawFrame(long frameNanoTime) throws Exception;
}
