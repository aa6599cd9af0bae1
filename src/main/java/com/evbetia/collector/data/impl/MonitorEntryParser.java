/*
 * Routes monitor rows the way the media parser routes report rows: 'u' goes to a player update and
 * 'i' to player info, and any other type id raises IOException. Each target is a single instance
 * created once and refilled per row, so the next row of that type overwrites a returned object.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

public class MonitorEntryParser implements IReportEntryParser {
	public IMonitorPlayerInfo playerInfo = ReportEntryFactory.getDefault().createPlayerInfo();
	public IMonitorPlayerUpdate playerUpdate = ReportEntryFactory.getDefault().createPlayerUpdate();
	public RowTokenizer rowTokenizer = new RowTokenizer();
	
	@Override
	public IReportEntry parseNext(CharBuffer cb) throws IOException {
		if (rowTokenizer.nextRow(cb)) {
			IReportEntry result;
			char reportTypeId = rowTokenizer.nextCharColumn();
			switch (reportTypeId) {
				case 'u':
					result = playerUpdate;
					break;
				case 'i':
					result = playerInfo;
					break;
				default:
					throw new IOException("unknown report row type '"+reportTypeId+"' (0x"+Integer.toHexString(reportTypeId)+")"); 
				
			}
			long reportVersion;
			try {
				reportVersion = rowTokenizer.nextLongColumn();
            }
            catch (Exception ex) {
	            // A bad version column becomes an IOException; exceptions from parseReportEntry
	            // are not wrapped.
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
		return parseNext(null);
	}
}
