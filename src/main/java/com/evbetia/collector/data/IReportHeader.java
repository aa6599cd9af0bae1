/*
 * Adds the reporter's id, time and time zone, given both as an id and as an offset, to a report
 * row.
 */
package com.evbetia.collector.data;

import java.util.TimeZone;

/** The header row of a report upload: who reports, when, and in which time zone. */
public interface IReportHeader extends IReportEntry {
    String getReporterId();

    Long getReporterTime();

    String getReporterTimezoneId();

    int getReporterTimezoneOffset();

    TimeZone getReporterTimezone();
}
