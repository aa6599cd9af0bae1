/*
 * The key of an event row; cloneKey yields a copy that can be stored apart from this one.
 */
package com.evbetia.collector.data;

/** What an event row counts: the screen and the event type. */
public interface IEventReportEntryKey {
    String getScreenKey();

    String getEventType();

    IEventReportEntryKey cloneKey();
}
