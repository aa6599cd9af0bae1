/*
 * Holds total, free and used storage amounts with a ratio, and passes the four numbers through a
 * Parcel in declaration order.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Storage information.
 */
public class StorageInfo implements Parcelable {
    
    public long total;
    public long free;
    public long used;
    public float ratio;
    
    public StorageInfo() {
    }
    
    public StorageInfo(Parcel in) {
        total = in.readLong();
        free = in.readLong();
        used = in.readLong();
        // ratio is read as a float after three longs; nothing here computes it from the other
        // values, so it reflects only what the sender set.
        ratio = in.readFloat();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(total);
        dest.writeLong(free);
        dest.writeLong(used);
        dest.writeFloat(ratio);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<StorageInfo> CREATOR = new Creator<StorageInfo>() {
        @Override
        public StorageInfo createFromParcel(Parcel in) {
            return new StorageInfo(in);
        }
        
        @Override
        public StorageInfo[] newArray(int size) {
            return new StorageInfo[size];
        }
    };
}
