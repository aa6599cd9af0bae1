/*
 * Takes the touch event of each click the widget reports.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.view.IView;

/**
 * A widget that reports clicks (touches) on itself.
 */
public interface IClicksReporter {
	void reportClick(IView.TouchEvent event);
}
