/*
 * A YouTube player region that starts, stops and is destroyed on request, reports its video id and
 * whether it is an overlay, and passes errors to a listener that can show or clear them.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

/**
 * A view that plays a YouTube video.
 */
public interface IYoutubeView extends IRegionView {
	interface YoutubeErrorListener {
		/**
		 * @param message error text, or null to clear a shown error
		 */
		void onShowError(String message);
	}

	void start();

	void stop();

	void destroy();

	String videoId();

	boolean isOverlay();

	/**
	 * Same signature as the IRegionView method, declared here again.
	 */
	void setBackground(IFillData fill, IStrokeData frame);

	void setErrorListener(YoutubeErrorListener errorListener);
}
