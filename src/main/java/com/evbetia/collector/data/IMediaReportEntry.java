/*
 * An aggregatable media row holding play duration, play count, click count and report time. It can
 * be compared with superEquals and copied with cloneEntry.
 */
package com.evbetia.collector.data;

/** Play counts, duration and clicks of one media key ('m' rows). */
public interface IMediaReportEntry extends IAggregatableReportEntry<IMediaReportEntry> {
    @Override
    IMediaReportEntryKey getKey();

    long getPlayDuration();

    long getPlayCount();

    long getClickCount();

    long getReportTime();

    boolean superEquals(IMediaReportEntry other);

    IMediaReportEntry cloneEntry();
}
