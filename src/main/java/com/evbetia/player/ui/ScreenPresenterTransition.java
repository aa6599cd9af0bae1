/*
 * Records whether a transition between items of a screen is running, and which item it leaves.
 * setStarted and setFinished bracket one transition. Every method is synchronized, so readers on
 * other threads see a consistent transition, item and flag.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;

/**
 * Tracks the transition running between two items of a screen: whether one is running, and the
 * item it leaves.
 */
public class ScreenPresenterTransition {
	private final ILogger logger;
	private IPresenterTransition transition;
	private PlaylistItemPresenter<?> fromItem;
	private boolean started;

	public ScreenPresenterTransition(ILogger logger) {
		this.logger = logger;
	}

	public synchronized void setStarted(IPresenterTransition transition, PlaylistItemPresenter<?> fromItem) {
		// A second start while one runs only logs a warning, then replaces the first transition. A
		// null logger suppresses the warning.
		if (started && logger != null) {
			logger.warn(this, "transition started while another one is running");
		}
		this.transition = transition;
		this.fromItem = fromItem;
		this.started = true;
	}

	/**
	 * Forgets the transition and its item, so getFromItem returns null afterwards.
	 */
	public synchronized void setFinished() {
		this.transition = null;
		this.fromItem = null;
		this.started = false;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized boolean isNotStarted() {
		return !started;
	}

	/**
	 * @return true when the running transition leaves an item
	 */
	public synchronized boolean isFrom() {
		// False when no transition runs, and also when the running one was started with a null
		// from item.
		return started && fromItem != null;
	}

	public synchronized PlaylistItemPresenter<?> getFromItem() {
		return fromItem;
	}
}
