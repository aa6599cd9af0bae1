/*
 * Gives child widgets their root widget and the layout scale to follow, and lets them ask for the
 * next slide.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.widget.RootWidget;

/**
 * A widget that holds child widgets.
 */
public interface IWidgetContainer {
	RootWidget getRoot();

	/**
	 * Asks the container to go on to its next slide
	 *
	 * @return true when a switch was made
	 */
	boolean switchToNextSlide();

	LayoutScale getLayoutScale();
}
