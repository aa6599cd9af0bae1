/*
 * Models a player update report row of five text columns preceded by the report type id and
 * version, and converts it to and from a semicolon-separated line. writeEntryData prints the
 * columns without a line end, so a subclass can append more before writeReportEntry or its own
 * override ends the row. parseReportEntry checks the type id and version and then reads the
 * columns from the tokenizer in write order. The player state is Base64 encoded on write and
 * decoded on parse; Base64 output has no ';' or newline, so any state value fits in one column.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Player update data, addition to main monitor data
 * Format is:
 * 'reportTypeId;reportVersion;playerId;playerName;screenKey;internalAddress;playerState'
 * where playerState is Base64 encoded
 *
 */
public class MonitorPlayerUpdate implements IMonitorPlayerUpdate, Cloneable {

	public static final long serialVersionUID = 2L;

	public static final char REPORT_TYPE_ID_MONITOR_UPDATE = 'u';


	public String playerId;
	public String playerName;
	public String screenKey;
	public String internalAddress;
	public String playerState;
	/**
	 * Set from the parsed row's version, and stays 2 for instances built in code.
	 */
	public long originVersion=2;


	public MonitorPlayerUpdate() {
	}

	public MonitorPlayerUpdate( String playerId, String playerName, String screenKey, String internalAddress, String playerState ) {
		init( playerId, playerName, screenKey, internalAddress, playerState );
	}

	public void init( String playerId, String playerName, String screenKey, String internalAddress, String playerState ) {
		this.playerId = playerId;
		this.playerName = playerName;
		this.screenKey = screenKey;
		this.internalAddress = internalAddress;
		this.playerState = playerState;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && this.getClass().equals(o.getClass())) {
			if (o != this)
				return fieldEqual((MonitorPlayerUpdate) o);
			else
				return true;
		}
		// Reached only for null or an object of another class, so it always returns false here.
		return this == o;
	}

	public boolean fieldEqual(MonitorPlayerUpdate o) {
		// StringUtils.equals treats two nulls as equal and a null against a value as unequal.
		return StringUtils.equals(playerId,o.playerId) &&
				StringUtils.equals(playerName,o.playerName) &&
 		    StringUtils.equals(screenKey,o.screenKey) &&
		    StringUtils.equals(internalAddress,o.internalAddress) &&
		    StringUtils.equals(playerState,o.playerState);
	}

    @Override
    public int hashCode() {
      // XOR of the five field hashes, using 0 for null, so fields that fieldEqual finds equal
      // always give equal hashes.
      return hashCode(playerId) ^ hashCode(playerName) ^ hashCode(screenKey) ^ hashCode(internalAddress) ^ hashCode(playerState);
    }
    public final int hashCode( String s ) { return s != null ? s.hashCode() : 0; }

	@Override
	public String getPlayerId() {
		return playerId;
	}

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	@Override
	public String getPlayerName() {
		return playerName;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	public String getScreenKey() {
		return screenKey;
	}

	public void setScreenKey(String screenKey) {
		this.screenKey = screenKey;
	}

	@Override
	public String getInternalAddress() {
		return internalAddress;
	}

	public void setInternalAddress(String internalAddress) {
		this.internalAddress = internalAddress;
	}

	@Override
	public String getPlayerState() {
		return playerState;
	}

	public void setPlayerState(String playerState) {
		this.playerState = playerState;
	}

	public void setOriginVersion( long originVersion) {
		this.originVersion = originVersion;
	}

	public void writeEntryData( PrintWriter out ) {
		// The type id and version come from overridable getters, so each subclass writes its own.
		out.print(getReportTypeId()); out.print(';');
		out.print(getReportVersion()); out.print(';');
		out.print( getPlayerId() ); out.print(';');
		out.print( getPlayerName() ); out.print(';');
		out.print( getScreenKey() ); out.print(';');
		out.print( getInternalAddress() ); out.print(';');

		// A null state leaves the column empty. getBytes and new String use the platform default
		// charset. For example, "ok" is written as "b2s=".
		if(getPlayerState() != null)
			out.print( new String(Base64.encodeBase64( getPlayerState().getBytes() )) );
		out.print(';');
	}

	@Override
	public void writeReportEntry( PrintWriter out ) {
		writeEntryData(out);
		out.print('\n');
	}

	@Override
	public void parseReportEntry( long version, char reportTypeId, RowTokenizer tokenizer ) throws IOException {
		// Stored before the checks, so a rejected row still leaves its version here.
		originVersion = version;
		if (reportTypeId != getReportTypeId())
			throw new IOException( "report type id mismatch, expected '" + getReportTypeId() + "' got '" + reportTypeId + "'" );
		// Rows newer than getReportVersion are rejected and older rows are accepted. Java
		// evaluates the init arguments left to right, so the four nextStringColumn calls take
		// playerId, playerName, screenKey and internalAddress in write order. Rows of version 1 or
		// below get a null state and no fifth column is read.
		if (version > getReportVersion())
			throw new IOException( "report version can not be greater than parsing instance version" );

		// player state column exists since report version 2
		init( tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(),
				tokenizer.nextStringColumn(), originVersion <= 1  ? null  :
					new String(Base64.decodeBase64(tokenizer.nextStringColumn().getBytes())));
	}

	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		writeReportEntry( new PrintWriter(w) );
		w.write("}");
		// Newlines become spaces, so the text stays on a single line.
		return w.toString().replace('\n',' ');
	}

	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_MONITOR_UPDATE;
	}

	@Override
	public long getReportVersion() {
		// The highest version accepted, and the version written into each row.
		return 2L;
	}

	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}

}
