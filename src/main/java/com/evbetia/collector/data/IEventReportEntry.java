/*
 * An aggregatable row holding a count and a report time, keyed by screen and event type.
 */
package com.evbetia.collector.data;

/** Count of one event type on one screen ('e' rows). */
public interface IEventReportEntry extends IAggregatableReportEntry<IEventReportEntry> {
    @Override
    IEventReportEntryKey getKey();

    long getCount();

    long getReportTime();
}
