/*
 * Models a player info report row: the player update columns, which the inherited code writes and
 * parses, followed by seven descriptive text columns. writeReportEntry lets the superclass print
 * its columns and then appends its own, and parseReportEntry reads them back in the same order, so
 * the setters and prints must keep the column order in step. getReportTypeId and getReportVersion
 * are overridden, so the inherited code writes and checks type 'i' and version 3 instead of the
 * update values. The class keeps its own originVersion, separate from the one the superclass sets
 * while parsing.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Player info data.
 * format is the player update data followed by:
 *  'deviceName;osName;osVersion;playerVersion;playerBrand;playerType;customExtraInfo'
 *
 */
public class MonitorPlayerInfo extends MonitorPlayerUpdate implements IMonitorPlayerInfo, Cloneable {

	public static final long serialVersionUID = 3L;

	public static final char REPORT_TYPE_ID_MONITOR_INFO = 'i';

	public String deviceName;
	public String osName;
	public String osVersion;
	public String playerVersion;
	public String playerBrand;
	public String playerType;
	public String customExtraInfo;
	/**
	 * Hides the superclass field of the same name. getReportOriginVersion and the version 3 check
	 * in parseReportEntry read this field, which is set through setOriginVersion.
	 */
	public long originVersion=3;


	public MonitorPlayerInfo() {
	}

	public MonitorPlayerInfo( String playerId, String playerName, String screenKey, String deviceName, String osName
			, String osVersion, String playerVersion, String playerBrand, String playerType
			, String internalAddress, String playerState, String customExtraInfo) {
		// Delegates to init, so the constructor and a reused instance fill their fields the same
		// way.
		init( playerId, playerName, screenKey, deviceName, osName, osVersion, playerVersion, playerBrand, playerType
				, internalAddress, playerState, customExtraInfo );
	}

	public void init( String playerId, String playerName, String screenKey, String deviceName, String osName
			, String osVersion, String playerVersion, String playerBrand, String playerType
			, String internalAddress, String playerState, String customExtraInfo) {
		// The superclass init stores the five update fields, and the remaining seven are assigned
		// here.
		super.init(playerId, playerName, screenKey, internalAddress, playerState);
		this.deviceName = deviceName;
		this.osName = osName;
		this.osVersion = osVersion;
		this.playerVersion = playerVersion;
		this.playerBrand = playerBrand;
		this.playerType = playerType;
		this.customExtraInfo = customExtraInfo;
	}

	@Override
	public boolean equals(Object o) {
		// Requires the exact same class, so a MonitorPlayerUpdate with equal update fields is
		// never equal to a MonitorPlayerInfo. The inherited hashCode covers only the update
		// fields, which equal objects share, so it stays consistent with this method.
		if (o != null && this.getClass().equals(o.getClass())) {
			if (o != this)
				return fieldEqual((MonitorPlayerInfo) o);
			else
				return true;
		}
		return this == o;
	}

	public boolean fieldEqual(MonitorPlayerInfo o) {
		return super.fieldEqual(o) && nonUpdateEquals(o);
	}

	/**
	 * Takes the interface and ignores the update fields, so any IMonitorPlayerInfo with the same
	 * seven descriptive values matches. StringUtils.equals treats two nulls as equal.
	 */
	public boolean nonUpdateEquals(IMonitorPlayerInfo o) {
	    return StringUtils.equals(deviceName, o.getDeviceName()) &&
	        StringUtils.equals(osName, o.getOsName()) &&
	        StringUtils.equals(osVersion, o.getOsVersion()) &&
	        StringUtils.equals(playerVersion, o.getPlayerVersion()) &&
	        StringUtils.equals(playerBrand, o.getPlayerBrand()) &&
	        StringUtils.equals(playerType, o.getPlayerType()) &&
	        StringUtils.equals(customExtraInfo, o.getCustomExtraInfo());
	}

    public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getPlayerVersion() {
		return playerVersion;
	}

	public void setPlayerVersion(String playerVersion) {
		this.playerVersion = playerVersion;
	}

	public String getPlayerBrand() {
		return playerBrand;
	}

	public void setPlayerBrand(String playerBrand) {
		this.playerBrand = playerBrand;
	}

	public String getPlayerType() {
		return playerType;
	}

	public void setPlayerType(String playerType) {
		this.playerType = playerType;
	}

	public void setOriginVersion( long originVersion) {
		this.originVersion = originVersion;
	}

	public String getCustomExtraInfo() {
		return customExtraInfo;
	}

	public void setCustomExtraInfo(String customExtraInfo) {
		this.customExtraInfo = customExtraInfo;
	}

	@Override
	public void writeReportEntry( PrintWriter out ) {
		// Prints 'i;3;' and then the update columns, because writeEntryData calls the overridden
		// type and version getters. PrintWriter prints a null value in any of the next six fields
		// as the text null.
		super.writeEntryData(out);
		out.print( getDeviceName() ); out.print(';');
		out.print( getOsName() ); out.print(';');
		out.print( getOsVersion() ); out.print(';');
		out.print( getPlayerVersion() ); out.print(';');
		out.print( getPlayerBrand() ); out.print(';');
		out.print( getPlayerType() ); out.print(';');
		// Null or empty extra info becomes an empty column, and parsing turns an empty column back
		// into null, so null survives a round trip.
		out.print( StringUtils.isEmpty(getCustomExtraInfo()) ? "" : getCustomExtraInfo() );out.print(';');
		// The row ends with a newline after the trailing separator.
		out.print('\n');
	}

	@Override
	public void parseReportEntry( long version, char reportTypeId, RowTokenizer tokenizer ) throws IOException {
		// Passes 'i' rather than the given id. The superclass compares it with the overridden
		// getReportTypeId, which also returns 'i', and rejects only versions above 3.
		super.parseReportEntry(version, REPORT_TYPE_ID_MONITOR_INFO, tokenizer);
		// This call is needed because the superclass assigns its own originVersion field directly
		// and leaves this class's copy at its default.
		setOriginVersion(version);
		setDeviceName( tokenizer.nextStringColumn() );
		setOsName( tokenizer.nextStringColumn() );
		setOsVersion( tokenizer.nextStringColumn() );
		setPlayerVersion( tokenizer.nextStringColumn() );
		setPlayerBrand( tokenizer.nextStringColumn() );
		setPlayerType( tokenizer.nextStringColumn() );

		// custom extra info column exists since report version 3
		if (originVersion >= 3L) {
			// An empty column is stored as null, which matches how writeReportEntry writes null.
			String tmpValue = tokenizer.nextStringColumn();
			setCustomExtraInfo(StringUtils.isEmpty(tmpValue)?null:tmpValue);
		} else {
			// Versions below 3 have no seventh column, so nothing more is read from the tokenizer.
			setCustomExtraInfo(null);
		}
	}

	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		writeReportEntry( new PrintWriter(w) );
		w.write("}");
		// Newlines become spaces, so the text ends in '; }' on a single line.
		return w.toString().replace('\n',' ');
	}

	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_MONITOR_INFO;
	}

	@Override
	public long getReportVersion() {
		// The version this class writes and the highest version it accepts when parsing.
		return 3L;
	}

	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}

}
