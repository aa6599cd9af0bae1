/*
 * Ties a renderer to the view that drives it, with pause, resume and final termination.
 */
package com.evbetia.player.platform.impl.ui.view.render;

/**
 * An Android view that runs a renderer.
 */
public interface IRendererView {
	IRenderer getRenderer();

	/**
	 * Stops rendering for good and frees the renderer
	 */
	void terminate();

	void resume();

	void pause();
}
