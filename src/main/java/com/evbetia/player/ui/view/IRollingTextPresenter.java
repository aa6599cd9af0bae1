/*
 * Owns the view it scrolls text in and controls its text, scale and running state.
 */
package com.evbetia.player.ui.view;

/**
 * Scrolls a text through its view (ticker).
 */
public interface IRollingTextPresenter {
	void updateText(CharSequence text);

	void updateScale(float scaleX, float scaleY);

	IView getView();

	void terminate();

	void resume();

	void pause();
}
