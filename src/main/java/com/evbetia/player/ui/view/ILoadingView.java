/*
 * Receives, for one model name, its total content size and the amount loaded so far.
 */
package com.evbetia.player.ui.view;

/**
 * An overlay showing download progress of a model.
 */
public interface ILoadingView extends IContainerView {
	void setProgress(String modelName, long contentSize, long loadedSize);
}
