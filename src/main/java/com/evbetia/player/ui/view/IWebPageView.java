/*
 * Web page view contract: loading a URL, scroll bar, event and hardware layer settings, basic HTTP
 * authentication, overlay state, and notifications around loading and transitions. A view reports
 * what it supports through WebLoadCapabilities. The default methods let a view leave site-load
 * listening, the custom error view and the pre-transition hook unimplemented.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.widget.base.IScalable;

public interface IWebPageView extends IView, IRegionView, IScalable {
	/**
	 * Set through setSiteLoadListener, whose default implementation does not keep the listener.
	 */
	interface WebPageLoadListener {
		void onInitialLoadReady(String url);
	}

	/**
	 * A class rather than an interface, with an empty onLocationChange, so a subclass overrides
	 * only the notifications it needs.
	 */
	class WebPageListener {
		/**
		 * Provides notification when url changes
		 * @param url - new url
		 */
		public void onLocationChange(String url) {

		}
	}

	/**
	 * Immutable pair of flags; the no-argument constructor reports neither capability.
	 */
	class WebLoadCapabilities {
		public final boolean canLoadBeforeTransition;
		public final boolean hasOnInitialLoadReady;

		public WebLoadCapabilities(boolean canLoadBeforeTransition, boolean hasOnInitialLoadReady) {
			this.canLoadBeforeTransition = canLoadBeforeTransition;
			this.hasOnInitialLoadReady = hasOnInitialLoadReady;
		}

		public WebLoadCapabilities() {
			this.canLoadBeforeTransition = false;
			this.hasOnInitialLoadReady = false;
		}
	}
	/**
	 * Tells web page whether to disable events on load
	 */
	void setDisableEvents(boolean disableEvents);

	/**
	 * Tells web page whether to hide scroll bars on load
	 */
	void setDisableScrollbars(boolean disableScrollbars);

	/**
	 * Enables hardware layer
	 */
	void setEnableHardwareLayer(boolean enableHardwareLayer);

	/**
	 * Tells whether set to disable scroll bars on load
	 */
	boolean isDisableScrollbars();

	/**
	 * Load web page with given URL
	 * @param url String
	 */
	void loadUrl(String url);

	/**
	 * sets whether to wait for transition in to finish before loading.
	 * @param value boolean
	 */
	void setEnableTransitionIn(boolean value);

	/**
	 * returns whether waiting for transition in to finish before loading
	 * @return boolean
	 */
	boolean isEnableTransitionIn();

	/**
	 * Callback is called when initial load is finished.
	 * Not supported by default; a non-null listener only logs a warning.
	 * @param listener WebPageLoadListener
	 */
	default void setSiteLoadListener(WebPageLoadListener listener) {
		// A null listener is accepted silently; a non-null one is only logged as a warning and
		// never stored.
		if (null != listener) {
			AppContext.logger().warn(this, "setSiteLoadListener not supported");
		}
	};

	/**
	 * Configures the basic HTTP authorization credentials.
	 * @param username String
	 * @param password String
	 */
	void setHttpBasicAuth(String username, String password);

	/**
	 * Stop current loading.
	 */
	void stop();

	/**
	 * Sets a flag indicating that this web view must display an error screen when a load error occurs.
	 * @param enabled boolean
	 */

	default void setCustomErrorViewEnabled(boolean enabled) {}

	/**
	 * Perform necessary destruction tasks
	 */
	void destroy();

	/**
	 * Return web view load capabilities
	 * @return WebLoadCapabilities;
	 */
	WebLoadCapabilities getLoadCapabilities();

	/**
	 * Timestamp of the most recently processed touch event. In milliseconds
	 * @return timestamp in milliseconds
	 */
	long getLastTouchTimestamp();

	/**
	 * Return web view current overlay state
	 *
	 * @return boolean
	 */
	boolean isOverlay();

	/**
	 * Adds a listener for page events
	 * @param listener WebPageListener
	 */
	void addPageListener(WebPageListener listener);

	/**
	 * Notification about the view being about to transition into from
	 * presenter point of view.
	 */
	default void beforeTransitionFrom(TransitionType type) {
		// do nothing
	}

	/**
	 * Sets the overlay state
	 * @param bIsOverlay boolean
	 */
	void setOverlay(boolean bIsOverlay);
}
