/*
 * Holds the figures reported after a cache clear and moves them across a Parcel. The read
 * constructor and writeToParcel share one field order, which is what lets CREATOR rebuild an equal
 * object.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cache clear operation result data.
 */
public class CacheClearData implements Parcelable {
    
    public long systemCacheFreedMB;
    public long appCacheFreedMB;
    public int appsProcessed;
    public long totalFreedMB;
    public long durationMs;
    
    public CacheClearData() {
    }
    
    /**
     * Mixes long and int reads; appsProcessed is the only int, so swapping its read with a
     * neighbouring long would misalign every later value.
     */
    public CacheClearData(Parcel in) {
        systemCacheFreedMB = in.readLong();
        appCacheFreedMB = in.readLong();
        appsProcessed = in.readInt();
        totalFreedMB = in.readLong();
        durationMs = in.readLong();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(systemCacheFreedMB);
        dest.writeLong(appCacheFreedMB);
        // Nothing here derives totalFreedMB from the two other sizes; whatever the sender set is
        // sent unchanged.
        dest.writeInt(appsProcessed);
        dest.writeLong(totalFreedMB);
        dest.writeLong(durationMs);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<CacheClearData> CREATOR = new Creator<CacheClearData>() {
        @Override
        public CacheClearData createFromParcel(Parcel in) {
            return new CacheClearData(in);
        }
        
        @Override
        public CacheClearData[] newArray(int size) {
            return new CacheClearData[size];
        }
    };
}
