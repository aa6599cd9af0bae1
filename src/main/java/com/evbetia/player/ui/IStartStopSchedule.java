/*
 * Defines callbacks for the start and end of a playlist item's schedule. The start comes with the
 * trigger and the end with the item.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.schedule.models.Schedule;

/**
 * Receives the start and end of item schedules.
 */
public interface IStartStopSchedule {
	void onStartSchedule(PlaylistItemTrigger trigger, Schedule schedule);

	/**
	 * The end is keyed by the item rather than by a trigger.
	 */
	void onStopSchedule(PlaylistItem<?> playlistItem, Schedule schedule);
}
