/*
 * Holds one event count row, made of a screen key and event type (the key), a count and a report
 * time, and turns it into a semicolon-separated line and back. writeReportEntry emits the type id,
 * version, time, screen key, event type and count, each followed by ';'. parseReportEntry reads
 * the columns after type and version, which the calling parser has already consumed. add merges
 * rows with equal keys, and the init overloads refill one instance per parsed row instead of
 * allocating a new one.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IEventReportEntryKey;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.ObjectUtils;

public class EventReportEntry implements IEventReportEntry {
	public static final long serialVersionUID = 1;
	public static final char REPORT_TYPE_ID_EVENT = 'e';
	/**
	 * Stays 1 for entries built in code; parseReportEntry replaces it with the version of the row
	 * it read.
	 */
	public long originVersion = 1;
	public EventReportEntryKey key;
	public long count;
	public long reportTime;
	public EventReportEntry() {
		super();
	}
	public EventReportEntry(EventReportEntryKey key, long playCount,
			long reportTime) {
		super();
		this.key = key;
		this.count = playCount;
		this.reportTime = reportTime;
	}
	public EventReportEntry(long reportTime, String screenKey,
			String eventType, long count) {
		this(new EventReportEntryKey(screenKey, eventType), count, reportTime);
	}
	public void init(long reportTime, EventReportEntryKey key, long count) {
		this.reportTime = reportTime;
		this.key = key;
		this.count = count;
	}
	/**
	 * Reuses the existing key object rather than allocating a new one. Any other holder of that
	 * key sees the new values; copies made by cloneEntry have their own key.
	 */
	public void init(long reportTime, String screenKey, String eventType, long count) {
		if (key == null) {
			key = new EventReportEntryKey(screenKey, eventType);
		}
		else {
			key.init(screenKey, eventType);
		}
		init(reportTime, key, count);
	}
	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_EVENT;
	}
	@Override
	public long getReportVersion() {
		return 1;
	}
	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}
	@Override
	public IEventReportEntryKey getKey() {
		return key;
	}
	
	@Override
	public long getCount() {
		return count;
	}
	@Override
	public long getReportTime() {
		return reportTime;
	}
	@Override
	public void add(IEventReportEntry addEntry) {
		if (!addEntry.getKey().equals(key)) {
			throw new IllegalArgumentException("entry key doesn't match");
		}
		count += addEntry.getCount();
		reportTime = Math.max(reportTime, addEntry.getReportTime());
	}
	@Override
	public void writeReportEntry(PrintWriter out) {
		out.print(getReportTypeId());
        out.print(';');
		out.print(getReportVersion());
        out.print(';');
		out.print(reportTime);
		out.print(';');
		out.print(key.getScreenKey());
        out.print(';');
		out.print(key.getEventType());
        out.print(';');
		out.print(count);
        out.print(';');
        out.print('\n');
	}
	@Override
	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException {
		// This is set before the checks, so the field holds the row's version even when an
		// exception follows.
		originVersion = version;
		if (reportTypeId != getReportTypeId()) {
			throw new IllegalArgumentException("report type id mismatch, expected '" + REPORT_TYPE_ID_EVENT 
					+ "', got '" + reportTypeId + "'");
		}
		// Rows from a newer format are rejected; rows of an equal or older version parse with this
		// single column layout.
		if (version > getReportVersion()) {
			throw new IllegalArgumentException("report version is greater than parsing version instance");
		}
		// Arguments are evaluated left to right, so the columns are read in the order
		// writeReportEntry wrote them: time, screen key, event type, count.
		init(tokenizer.nextLongColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextLongColumn());
	}
	
	@Override
	public int hashCode() {
		// Only the key is hashed; equals also requires equal keys, so equal entries hash alike
		// while entries differing only in count or time share a hash.
		return key != null ? key.hashCode() : 0;
	}
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this == o) return true;
		if (!(o instanceof EventReportEntry)) return false;
		EventReportEntry other = (EventReportEntry) o;
		result = result 
			&& ObjectUtils.equals(key, other.key) 
			&& reportTime == other.reportTime
			&& count == other.count
			&& getReportTypeId() == other.getReportTypeId()
			&& getReportOriginVersion() == other.getReportOriginVersion()
		;
		return result;
	}
	
	/**
	 * The copy gets its own key object. Its originVersion starts at 1, not at the parsed
	 * value.
	 */
	public IEventReportEntry cloneEntry() {
		EventReportEntryKey keyCopy = key == null ? null
				: new EventReportEntryKey(key.getScreenKey(), key.getEventType());
		return new EventReportEntry(keyCopy, count, reportTime);
	}
}
