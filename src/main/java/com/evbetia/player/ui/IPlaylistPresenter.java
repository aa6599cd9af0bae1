/*
 * Defines a presenter that reacts to trigger events for playlist items and that can report event
 * counts.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.event.PlaylistItemTrigger;

/**
 * A presenter that plays playlist items and can be told about events that trigger items.
 */
public interface IPlaylistPresenter {
	/**
	 * doNotReport tells the presenter not to report this event.
	 */
	void onEvent(PlaylistItemTrigger playlistItemTrigger, boolean doNotReport);

	void reportEvent(String eventType, long numOccurs);
}
