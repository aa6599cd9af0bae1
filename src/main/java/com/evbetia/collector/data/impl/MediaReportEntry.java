/*
 * Holds one media playback row: a MediaReportEntryKey for screen, playlists, creative, media,
 * widget, size and flags, plus play duration, play count, click count and report time.
 * writeReportEntry emits the version-3 layout as ';'-terminated columns. parseReportEntry reads
 * rows of versions 1 to 3 once the parser has consumed the type id and version. The init overloads
 * refill an existing instance and its key in place, which lets one parser-owned instance serve
 * every row; cloneEntry and unshareKey give a caller a copy it can keep.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class MediaReportEntry implements IMediaReportEntry, Serializable, Cloneable {
    public static final long serialVersionUID = 3;
    public static final char REPORT_TYPE_ID_MEDIA ='m';
    public MediaReportEntryKey key;
    /**
     * Starts at 3, the current layout version; parseReportEntry overwrites it with the version of
     * the row it read.
     */
    public long originVersion = serialVersionUID;
	public long playDuration;
    public long playCount;
    public long clickCount;
    public long reportTime;
    public MediaReportEntry() {
            super();
    }
    public MediaReportEntry(MediaReportEntryKey key, long playDuration,
                    long playCount, long clickCount, long reportTime) {
            super();
            this.key = key;
            this.playDuration = playDuration;
            this.playCount = playCount;
            this.clickCount = clickCount;
            this.reportTime = reportTime;
    }
    /**
     * Builds a key with no media key, widget name or size, so the key stores mediaKey as "-" and
     * widgetName as ""; clickCount starts at 0.
     */
    public MediaReportEntry(long reportTime, String screenKey,
                    String mainPlaylistKey, String playlistKey, String creativeKey,
                    String flags, long playDuration,
                    long playCount) {
            this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey,
							             null, null, 0, 0, flags), 
            	playDuration, playCount, 0, reportTime);
            originVersion = getReportVersion();
    }
    public MediaReportEntry(long reportTime, String screenKey,
            String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, 
            int width, int height, String flags, long playDuration,
            long playCount, long clickCount) {
    		this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags), 
    				playDuration, playCount, clickCount, reportTime);
            originVersion = getReportVersion();
    }
    public void init(long reportTime, MediaReportEntryKey key, long playDuration,
            long playCount, long clickCount) {
    	this.key = key;
    	this.playDuration = playDuration;
    	this.playCount = playCount;
    	this.clickCount = clickCount;
    	this.reportTime = reportTime;
    }
    /**
     * Same values as the 8-argument constructor, but an existing key object is refilled rather
     * than replaced, so anything else holding that key sees the new values.
     */
    public void init(long reportTime, String screenKey,
            String mainPlaylistKey, String playlistKey, String creativeKey,
            String flags, long playDuration,
            long playCount) {
    	if (key == null) {
    		key = new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey,
    	            null, null, 0, 0, flags);
    	}
    	else {
    		key.init(screenKey, mainPlaylistKey, playlistKey, creativeKey, 
    				null, null, 0, 0, flags);
    	}
    	init(reportTime, key, playDuration, playCount, 0);
    }
    public void init(long reportTime, String screenKey,
            String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName,
            int width, int height, String flags, long playDuration,
            long playCount, long clickCount) {
    	if (key == null) {
    		key = new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
    	}
    	else {
    		key.init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
    	}
    	init(reportTime, key, playDuration, playCount, clickCount);
    }
    @Override
    public IMediaReportEntryKey getKey() {
    	return key;
    }
    /**
     * A clone from cloneEntry shares its key object with the source; calling this on the clone
     * gives it its own copy, so later init calls on either one leave the other's key alone.
     */
    public void unshareKey() {
    	key = key != null ? (MediaReportEntryKey)key.cloneKey() : null;
    }
    @Override
    public void add(IMediaReportEntry addEntry) {
	    // Mismatched keys throw RuntimeException before any field changes. Counters are summed and
	    // the later report time is kept: time 100 plus time 250 gives 250.
	    if (!addEntry.getKey().equals(getKey())) {
	            throw new RuntimeException("etnry key does not match");
	    }
	    playCount += addEntry.getPlayCount();
	    clickCount += addEntry.getClickCount();
	    playDuration += addEntry.getPlayDuration();
	    if (reportTime < addEntry.getReportTime()) reportTime = addEntry.getReportTime();
	}
	@Override
	public long getReportVersion() {
		return serialVersionUID;
	}
	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}
	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_MEDIA;
	}
	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
	@Override
	public long getPlayDuration() {
	    return playDuration;
	}
	@Override
	public long getPlayCount() {
	    return playCount;
	}
	@Override
	public long getClickCount() {
	    return clickCount;
	}
	@Override
	public long getReportTime() {
	    return reportTime;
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
	    out.print(key.getMainPlaylistKey());
	    out.print(';');
	    out.print(key.getPlaylistKey());
	    out.print(';');
	    out.print(key.getCreativeKey());
	    out.print(';');
	    out.print(key.getMediaKey());
	    out.print(';');
	    out.print(key.getWidgetName());
	    out.print(';');
	    out.print(key.getWidth());
	    out.print(';');
	    out.print(key.getHeight());
	    out.print(';');
	    out.print(key.getFlags());
	    out.print(';');
	    out.print(playDuration);
	    out.print(';');
	    out.print(playCount);
	    out.print(';');
	    out.print(clickCount);
	    out.print(';');
	    out.print('\n');
	}
	
	@Override
	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException {
		originVersion = version;
		
		// Unlike EventReportEntry, these mismatches are reported as IOException.
		if (reportTypeId != getReportTypeId()) {
			throw new IOException("report type id mismatch, expected '" + REPORT_TYPE_ID_MEDIA 
					+ "' got '" + reportTypeId + "'");
		}
		if (version > getReportVersion()) {
			throw new IOException("report version can not be greater than parsing instance version");
		}
		// older row versions lack the widget name and/or flags columns
		if (version < 2) {
			// Version 1 layout after the version column: time, screen key, main playlist,
			// playlist, creative, media key, width, height, play duration, play count. Widget name
			// and flags pass as null, which the key stores as "", and clickCount is 0.
			init(tokenizer.nextLongColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(),
					null,
					tokenizer.nextIntColumn(), tokenizer.nextIntColumn(), null, tokenizer.nextLongColumn(), tokenizer.nextIntColumn(), 0);
		}
		else if (version < 3) {
			// Version 2 adds a widget name after the media key and a click count at the end; flags
			// are still absent.
			init(tokenizer.nextLongColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(),
					tokenizer.nextIntColumn(), tokenizer.nextIntColumn(), null, tokenizer.nextLongColumn(), tokenizer.nextIntColumn(), tokenizer.nextIntColumn());
		}
		else {
			// Version 3 also reads flags after height, matching the column order writeReportEntry
			// produces.
			init(tokenizer.nextLongColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(),
					tokenizer.nextStringColumn(),
					tokenizer.nextIntColumn(), tokenizer.nextIntColumn(), tokenizer.nextStringColumn(), tokenizer.nextLongColumn(), tokenizer.nextIntColumn(), tokenizer.nextIntColumn());
		}
	}  
	
   /**
    * Compares key, report time, play count, play duration, origin version and type id; click count
    * is not compared. It accepts any IMediaReportEntry, while equals limits it to the exact same
    * class.
    */
   public boolean superEquals(IMediaReportEntry om) {
	   if (!key.equals(om.getKey())) {
		   return false;
	   }
	   return (reportTime == om.getReportTime() && playCount == om.getPlayCount()
				&& playDuration == om.getPlayDuration()
				&& originVersion == om.getReportOriginVersion()
				&& getReportTypeId() == om.getReportTypeId());
   }
   @Override
   public boolean equals(Object o) {
       if (o == null)
           return false;
       // An exact class match is required, so a TestMediaReportEntry never equals a plain
       // MediaReportEntry with the same values.
       if (o.getClass() != getClass())
           return false;
       if (o == this)
           return true;
       MediaReportEntry other = (MediaReportEntry) o;
       return superEquals(other);
   }
   
	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		w.write(getClass().getName()); w.write("{");
		// This reuses the row format inside the braces, and the row's trailing newline becomes a
		// space.
		writeReportEntry(new PrintWriter(w));
		w.write("}");
		return w.toString().replace('\n', ' ');
	}
	
	@Override
	public IMediaReportEntry cloneEntry() {
		try {
	        // Object.clone makes a shallow copy: the numeric fields are copied, but the key
	        // reference is shared with this entry.
	        return (IMediaReportEntry) super.clone();
        }
        catch (CloneNotSupportedException e) {
        	throw new RuntimeException();
        }
	}
	
	/**
	 * Test subclass whose string-based constructors stamp the current time. Its serialVersionUID
	 * of 2 does not change getReportVersion, which reads MediaReportEntry's field and still
	 * returns 3.
	 */
	public static class TestMediaReportEntry extends MediaReportEntry {
		public static final long serialVersionUID = 2;
		public TestMediaReportEntry() {
			super();
		}
		public TestMediaReportEntry(MediaReportEntryKey key, long playDuration,
        		long playCount, long clickCount, long reportTime) {
			super(key, playDuration, playCount, clickCount, reportTime);
		}
		public TestMediaReportEntry(String screenKey,
        		String mainPlaylistKey, String playlistKey, String creativeKey,
        		String flags, long playDuration,
        		long playCount) {
			super(System.currentTimeMillis(), screenKey, mainPlaylistKey, playlistKey, creativeKey, flags, playDuration, playCount);
		}
		public TestMediaReportEntry(String screenKey,
                String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, 
                int width, int height, String flags, long playDuration,
                long playCount, long clickCount) {
        	super(System.currentTimeMillis(), screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags, 
        			playDuration, playCount, clickCount);
		}
		public TestMediaReportEntry(long timeNow, String screenKey,
	            String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, 
	            int width, int height, String flags, long playDuration,
	            long playCount, long clickCount) {
	                super(timeNow, screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags, 
	                        playDuration, playCount, clickCount);
	    }

	}



}
