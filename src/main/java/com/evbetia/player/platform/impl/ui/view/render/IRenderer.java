/*
 * Defines the base lifecycle of every renderer: initialize for a pixel size, pause and resume, and
 * destroy. The nested text renderer adds text updates, per-frame drawing and preparing a slice
 * after the slice pipeline switches.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;

/**
 * Draws frames into a render view of a given pixel size.
 */
public interface IRenderer {

	/**
	 * A renderer of scrolling text.
	 */
	interface ITextRenderer extends IRenderer {
		void updateText(CharSequence text);

		void onDrawFrame(long frameNanoTime) throws Exception;

		/**
		 * Called when the slice pipeline has switched slices and the new one must be prepared
		 */
		void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices);
	}

	/**
	 * Sets the renderer up for the pixel size of its surface
	 */
	void initialize(int pixelWidth, int pixelHeight);

	void destroy();

	void pause();

	void resume();
}
