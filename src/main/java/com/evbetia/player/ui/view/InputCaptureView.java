/*
 * Offers the same controls as InputCapture and reuses its listener type, but as a container view
 * that can hold children.
 */
package com.evbetia.player.ui.view;

/**
 * The view of a live video input.
 */
public interface InputCaptureView extends IContainerView {
	void start();

	void stop();

	void destroy();

	void updateSize(float widthDp, float heightDp, float displayScaleX, float displayScaleY);

	void setNotifyListener(InputCapture.CaptureNotifyListener listener);
}
