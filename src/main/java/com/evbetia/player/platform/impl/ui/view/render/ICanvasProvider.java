/*
 * Lends a renderer the surface canvas for one frame: lock it, draw, then pass the same canvas to
 * unlockCanvasAndPost.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.graphics.Canvas;

/**
 * Hands out the canvas of a surface for one frame.
 */
public interface ICanvasProvider {
	/**
	 * @return the canvas, or null when the surface is not ready
	 */
	Canvas lockCanvas();

	void unlockCanvasAndPost(Canvas canvas);
}
