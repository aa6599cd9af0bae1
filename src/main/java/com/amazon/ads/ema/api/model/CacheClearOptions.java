/*
 * Describes which caches a clear operation should touch and ships that choice through a Parcel,
 * read back in the same order it is written.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options for cache clearing operation.
 */
public class CacheClearOptions implements Parcelable {
    
    public boolean systemCache;
    public boolean appCache;
    public String[] packageNames;
    
    public CacheClearOptions() {
    }
    
    public CacheClearOptions(Parcel in) {
        systemCache = in.readByte() != 0;
        appCache = in.readByte() != 0;
        // createStringArray returns null when the writer passed a null packageNames, so a null
        // list survives the round trip rather than becoming empty.
        packageNames = in.createStringArray();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean takes a full byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (systemCache ? 1 : 0));
        dest.writeByte((byte) (appCache ? 1 : 0));
        dest.writeStringArray(packageNames);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<CacheClearOptions> CREATOR = new Creator<CacheClearOptions>() {
        @Override
        public CacheClearOptions createFromParcel(Parcel in) {
            return new CacheClearOptions(in);
        }
        
        @Override
        public CacheClearOptions[] newArray(int size) {
            return new CacheClearOptions[size];
        }
    };
}
