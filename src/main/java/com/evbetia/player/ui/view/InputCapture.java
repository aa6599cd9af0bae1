/*
 * A live input capture that is started, stopped and destroyed on request and resized from a size
 * in dp with separate horizontal and vertical display scales. Errors, warnings and colored status
 * text go to one notify listener. Its settings travel in an immutable parameter object.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.ui.graphics.PointF;

/**
 * A live video input (camera or HDMI-in) shown in a view.
 */
public interface InputCapture {

	/**
	 * All fields are final and set only in the constructor, so a params object cannot change after
	 * it is made.
	 */
	class CaptureViewParams {
		public final String source;
		public final boolean keepAspectRatio;
		/** capture resolution to request, or null for the default */
		public final PointF overrideResolution;
		public final boolean showDebugInfo;

		public CaptureViewParams(String source, boolean keepAspectRatio, PointF overrideResolution, boolean showDebugInfo) {
			this.source = source;
			this.keepAspectRatio = keepAspectRatio;
			this.overrideResolution = overrideResolution;
			this.showDebugInfo = showDebugInfo;
		}
	}

	interface CaptureNotifyListener {
		void onError(String message, Throwable ex);

		void onWarning(String message, Throwable ex);

		/**
		 * The status text comes with a color as an int.
		 */
		void onStatusInfo(String info, int color);
	}

	void start();

	void stop();

	void destroy();

	void updateSize(float widthDp, float heightDp, float displayScaleX, float displayScaleY);

	void setNotifyListener(CaptureNotifyListener listener);
}
