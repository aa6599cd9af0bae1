/*
 * Creates this package's report entries, headers and parser behind their interfaces, so callers
 * depend only on the interface types. A shared instance is reached through getDefault, and every
 * method returns a new object without keeping any state.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.collector.data.IReportHeader;

/**
 * Default collector data factory
 *
 */
public class ReportEntryFactory {

	/**
	 * The instance that getDefault returns.
	 */
	public static ReportEntryFactory defaultFactory = new ReportEntryFactory();

	public static ReportEntryFactory getDefault() {
		return defaultFactory;
	}


	/**
	 * Passes every argument unchanged, in the same order, to the MediaReportEntry constructor.
	 */
	public IMediaReportEntry createMediaEntry( long reportTime
			, String screenKey, String mainPlaylistKey, String playlistKey
			, String compositeCreativeKey, String mediaKey, String widgetName
			, int w, int h, String flags
			, long duration, int count, int clickCount) {
		IMediaReportEntry re = new MediaReportEntry( reportTime
				, screenKey, mainPlaylistKey, playlistKey, compositeCreativeKey
				, mediaKey, widgetName, w, h, flags, duration, count, clickCount);
		return re;
	}

	public IMediaReportEntry createMediaEntry() {
		return new MediaReportEntry();
	}

	public IEventReportEntry createEventEntry() {
		return new EventReportEntry();
	}

	/**
	 * Instances made without arguments are filled in later through setters, init or
	 * parseReportEntry.
	 */
	public IMonitorPlayerInfo createPlayerInfo() {
		return new MonitorPlayerInfo();
	}

	public IMonitorPlayerUpdate createPlayerUpdate() {
		return new MonitorPlayerUpdate();
	}

	public IReportHeader createHeader() {
		return new ReportHeader();
	}

	public IReportEntryParser createMediaReportParser() {
		return new MediaReportEntryParser();
	}

	/**
	 * The header records the JVM default time zone ID at creation time.
	 */
	public IReportHeader createHeaderEntry(long reportTime, String reporterId) {
		return new ReportHeader( reportTime, reporterId );
	}
}
