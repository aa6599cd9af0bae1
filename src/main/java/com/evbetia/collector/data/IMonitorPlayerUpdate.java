/*
 * The part of a monitor row that the update row carries: player id and name, screen, internal
 * address and play state.
 */
package com.evbetia.collector.data;

/** The frequently changing part of the monitor's player information ('u' rows). */
public interface IMonitorPlayerUpdate extends IReportEntry {
    String getPlayerId();

    String getPlayerName();

    String getScreenKey();

    String getInternalAddress();

    String getPlayerState();
}
