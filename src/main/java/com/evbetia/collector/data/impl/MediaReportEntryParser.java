/*
 * Reads one semicolon-separated row per parseNext call and routes it by its first column ('m'
 * media, 'e' event, 'h' header) to the matching entry. That entry then parses the columns after
 * the version. The three entries are created once and refilled for each row, so the next row of
 * the same type overwrites a returned entry; a caller that keeps it must copy it first.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

public class MediaReportEntryParser implements IReportEntryParser {
    public IReportHeader header = ReportEntryFactory.getDefault().createHeader();
	public IMediaReportEntry mediaEntry = ReportEntryFactory.getDefault().createMediaEntry();
	public IEventReportEntry eventEntry = ReportEntryFactory.getDefault().createEventEntry();
    public RowTokenizer rowTokenizer = new RowTokenizer();
    
	@Override
	public IReportEntry parseNext(CharBuffer cb) throws IOException {
		// Returns null when the tokenizer reports no further row.
		if (rowTokenizer.nextRow(cb)) {
			IReportEntry result;
			char reportTypeId = rowTokenizer.nextCharColumn();
			switch (reportTypeId) {
				case 'm':
					result = mediaEntry ;
					break;
				case 'e':
					result = eventEntry;
					break;
				case 'h':
					result = header;
					break;
				default:
					throw new IOException("unknown report row type '"+reportTypeId+"' (0x"+Integer.toHexString(reportTypeId)+")"); 
				
			}
			long reportVersion;
			// A bad version column is wrapped in IOException; exceptions from parseReportEntry
			// pass through as thrown.
			try {
				reportVersion = rowTokenizer.nextLongColumn();
            }
            catch (Exception ex) {
	            throw new IOException("can't parse report entry version", ex);  
            }
			result.parseReportEntry(reportVersion, reportTypeId, rowTokenizer);
			return result;
		}
		else {
			return null;
		}
	}

	@Override
	public IReportEntry parseLast() throws IOException {
		// Delegates with a null buffer; any row nextRow then yields is parsed like any other.
		return parseNext(null);
	}
}
