/*
 * Models the report header row 'h;1;reporterId;reporterTime;timezoneId;' and converts it to and
 * from that text. The two-argument constructor takes the time zone from the JVM default, while
 * parseReportEntry reads all three values from the tokenizer. Equality compares id, time, time
 * zone, type and version, and the hash uses only the reporter id.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportHeader;
import com.evbetia.util.RowTokenizer;

import java.util.TimeZone;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Header data of report
 * Format is:
 * 'reporterId;reporterTime;reporterTimezone'
 *
 */
public class ReportHeader implements IReportHeader, Serializable {

	public static final long serialVersionUID = 1L;

	public static final char REPORT_TYPE_ID_HEADER = 'h';

	public static final String PARAM_REPORTER_ID = "rid";

	public String reporterId;
	/**
	 * Boxed, and null in a header built by the no-argument constructor.
	 */
	public Long reporterTime;
	public String reporterTimezone;
	public int timezoneOffset;
	/**
	 * Holds the version read by parseReportEntry, and stays 1 otherwise.
	 */
	public long originVersion=1;

	public ReportHeader() {
	}

	public ReportHeader( long reportTime, String reporterId ) {
		this.reporterId = reporterId;
		this.reporterTime = reportTime;
		// Stores the ID of the JVM default time zone at construction, such as "UTC".
		this.reporterTimezone = TimeZone.getDefault().getID();
	}

	@Override
	public String getReporterId() {
		return reporterId;
	}

	@Override
	public Long getReporterTime() {
		return reporterTime;
	}

	@Override
	public String getReporterTimezoneId() {
		return reporterTimezone;
	}

	@Override
	public int getReporterTimezoneOffset() {
		// The offset, DST included, in effect at the reporter time, or at the current time when the
		// header holds no time.
		TimeZone tz = getReporterTimezone();
		return tz.getOffset(reporterTime != null ? reporterTime.longValue() : System.currentTimeMillis());
	}

	@Override
	public TimeZone getReporterTimezone() {
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown stored
		// ID gives an offset of 0.
		return TimeZone.getTimeZone(reporterTimezone);
	}

	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_HEADER;
	}

	@Override
	public long getReportVersion() {
		return 1L;
	}



	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}


	@Override
	public void writeReportEntry( PrintWriter out ) {
		out.print( getReportTypeId() ); out.print( ';' );
		out.print( getReportVersion() ); out.print( ';' );
		out.print( getReporterId() ); out.print( ';' );
		// A null time is printed as the text null.
		out.print( getReporterTime() ); out.print( ';' );
		out.print( getReporterTimezoneId() ); out.print( ';' );
		out.print( '\n' );
	}

	@Override
	public void parseReportEntry( long version, char reportTypeId, RowTokenizer tokenizer ) throws IOException {
		// Set before the checks, so it holds the version even when the row is rejected.
		originVersion = version;
		if (reportTypeId != REPORT_TYPE_ID_HEADER)
			throw new IOException( "report type id mismatch, expected '" + REPORT_TYPE_ID_HEADER + "' got '" + reportTypeId + "'" );
		// Only version 1 or lower is accepted.
		if (version > getReportVersion())
			throw new IOException( "report version can not be greater than instance version" );
		// The columns are read in the same order that writeReportEntry prints them.
		reporterId = tokenizer.nextColumn().toString();
		reporterTime = tokenizer.nextLongColumn();
		reporterTimezone = tokenizer.nextColumn().toString();
	}

	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		writeReportEntry( new PrintWriter(w) );
		w.write("}");
		return w.toString().replace('\n',' ');
	}

	public boolean superEquals( IReportHeader oh ) {
		// A null time in the other header makes the two unequal. Two null ids or two null time
		// zones count as equal.
		return StringUtils.equals(this.reporterId, oh.getReporterId()) &&
				oh.getReporterTime() != null && this.reporterTime.longValue() == oh.getReporterTime().longValue() &&
				StringUtils.equals(this.reporterTimezone, oh.getReporterTimezoneId()) &&
				this.getReportTypeId() == oh.getReportTypeId() &&
				this.getReportVersion() == oh.getReportVersion();
	}

	@Override
	public boolean equals(Object obj) {
		// Requires the exact same class, so a subclass instance never equals a ReportHeader.
		if(obj != null && obj.getClass() == this.getClass())
			return superEquals((IReportHeader)obj);
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only reporterId. Equal headers share it, so the hash agrees with equals.
		return reporterId != null ? reporterId.hashCode() : 0;
	}

}
