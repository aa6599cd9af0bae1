/*
 * Identifies a media row by screen, main playlist, playlist, creative, media key, widget name,
 * width, height and flags. init replaces missing values with placeholders and caches an XOR hash
 * of the stored fields. equals goes through superEquals, which rejects on differing cached hashes
 * before comparing every field. Because of the placeholders, keys built from slightly different
 * inputs can be equal, and MediaReportEntry.add merges entries only when their keys are equal.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class MediaReportEntryKey implements IMediaReportEntryKey, Cloneable, Serializable {
    public static final long serialVersionUID = 3;
    /**
     * These are the hash values of the placeholders init stores for missing fields, so a replaced
     * field is hashed like the string actually kept.
     */
    public static int MINUS_HASH = "-".hashCode();
    public static int EMPTY_HASH = "".hashCode();
    public String screenKey;
    public String mainPlaylistKey;
    public String playlistKey;
    public String creativeKey;
    public int width;
    public int height;
    public String mediaKey;
    public String widgetName;
    public String flags;
    /**
     * Set by init and returned by hashCode; assigning the public fields directly leaves it stale.
     */
    public int hashCode;
    public MediaReportEntryKey(final String screenKey,
                    final String mainPlaylistKey, final String playlistKey,
                    final String creativeKey, final String mediaKey, final String widgetName, final int width, final int height, final String flags) {
            super();
            init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
    }
    static public int hashCode(final String cSeq) {
            if (cSeq instanceof String) {
                    return cSeq.hashCode();
            }
            int h = 0;
            for (int i = 0; i < cSeq.length(); i++) {
                    h = h * 31 + cSeq.charAt(i);
            }
            return h;
    }
    @Override
    public String getScreenKey() {
            return screenKey;
    }
    @Override
    public String getMainPlaylistKey() {
            return mainPlaylistKey;
    }
    @Override
    public String getPlaylistKey() {
            return playlistKey;
    }
    @Override
    public String getCreativeKey() {
            return creativeKey;
    }
    @Override
    public String getMediaKey() {
            return mediaKey;
    }
    @Override
    public int getWidth() {
            return width;
    }
    @Override
    public int getHeight() {
            return height;
    }
    @Override
    public String getWidgetName() {
            return widgetName;
    }
    @Override
    public String getFlags() {
            return flags;
    }
    @Override
    public void init(final String screenKey,
                    final String mainPlaylistKey, final String playlistKey,
                    final String creativeKey, final String mediaKey, final String widgetName, final int width, final int height, final String flags) {
            this.screenKey = screenKey;
            this.mainPlaylistKey = mainPlaylistKey;
            this.creativeKey = creativeKey;
            this.width = width;
            this.height = height;
            // The hash starts from the fields stored as given. Each remaining field then XORs in
            // the hash of its stored value, so the hash matches what is kept.
            hashCode = hashCode(screenKey)
                            ^ hashCode(mainPlaylistKey) ^ hashCode(creativeKey)
                            ^ width ^ height;
            // A playlist that is missing or equals the main playlist is stored as "-": main "A"
            // with playlist "A", and main "A" with playlist null, give equal keys.
            if (StringUtils.equals(mainPlaylistKey, playlistKey) || playlistKey == null) {
                    this.playlistKey = "-";
                    hashCode ^= MINUS_HASH;
            } else {
                    this.playlistKey = playlistKey;
                    hashCode ^=  hashCode(this.playlistKey);
            }
            // A missing media key becomes "-", and a missing widget name or flags becomes "", so a
            // key built without them equals one given those strings explicitly.
            if (mediaKey != null) {
                    this.mediaKey = mediaKey;
                    hashCode ^=  hashCode(this.mediaKey);
            } else {
                    this.mediaKey = "-";
                    hashCode ^= MINUS_HASH;
            }
            if (widgetName != null) {
                    this.widgetName = widgetName;
                    hashCode ^=  hashCode(this.widgetName);
            } else {
                    this.widgetName = "";
                    hashCode ^= EMPTY_HASH;
            }
            if (flags != null) {
                    this.flags = flags;
                    hashCode ^=  hashCode(this.flags);
            } else {
                    this.flags = "";
                    hashCode ^= EMPTY_HASH;
            }
    }
    public boolean superEquals(IMediaReportEntryKey om) {
	    // Unequal keys usually differ in their cached hashes, which skips the string comparisons;
	    // equal hashes still need the full field check.
	    int otherHashCode = om.hashCode();
	    int thisHashCode = hashCode();
	    if (otherHashCode != thisHashCode) return false;
	    return (width == om.getWidth() && height == om.getHeight()
                && StringUtil.equal(screenKey, om.getScreenKey())
                && StringUtil.equal(mainPlaylistKey, om.getMainPlaylistKey())
                && StringUtil.equal(playlistKey, om.getPlaylistKey())
                && StringUtil.equal(creativeKey, om.getCreativeKey()) 
                && StringUtil.equal(mediaKey, om.getMediaKey()) 
                && StringUtil.equal(widgetName, om.getWidgetName()) 
                && StringUtil.equal(flags, om.getFlags()));
    }
    @Override
    public boolean equals(Object o) {
            if (o == null)
               return false;
            // An exact class match is required here, while superEquals on its own accepts any
            // IMediaReportEntryKey.
            if (o.getClass() != getClass())
               return false;
            if (o == this)
               return true;
            MediaReportEntryKey other = (MediaReportEntryKey) o;
            return superEquals(other);
    }
    @Override
    public int hashCode() {
            return hashCode;
    }
    @Override
    public IMediaReportEntryKey cloneKey() {
            try {
                    // This is a shallow copy, but the fields are Strings and ints, so later init
                    // calls on the source leave the copy unchanged.
                    return (IMediaReportEntryKey) super.clone();
            } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(e);
            }
    }
    @Override
    public String toString() {
            StringWriter w = new StringWriter();
            w.write(getClass().getName()); w.write("{");
            w.write("screenKey"+"="+screenKey);w.write(";");
            w.write("mainPlaylistKey"+"="+mainPlaylistKey);w.write(";");
            w.write("playlistKey"+"="+playlistKey);w.write(";");
            w.write("creativeKey"+"="+creativeKey);w.write(";");
            w.write("mediaKey"+"="+mediaKey);w.write(";");
            w.write("width"+"="+width);w.write(";");
            w.write("height"+"="+height);w.write(";");
            w.write("flags"+"="+flags);w.write(";");
            w.write("hashCode"+"="+hashCode);w.write("}");
            return w.toString().replace('\n', ' ');
    }
    
}
