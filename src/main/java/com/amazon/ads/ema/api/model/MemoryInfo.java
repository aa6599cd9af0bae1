/*
 * Carries memory figures across a binder as three longs (total, free, used) followed by a float
 * ratio. The Parcel constructor reads them in the order writeToParcel writes them. Nothing here
 * derives ratio or used from the other fields; each value travels exactly as it was set. CREATOR
 * rebuilds instances.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Memory usage data.
 * Parcel contract of the Amazon EMA device management service (bound by
 * AmazonDeviceServiceConnectorImpl); the service itself runs on the device.
 */
public class MemoryInfo implements Parcelable {
    
    public long total;
    public long free;
    public long used;
    public float ratio;
    
    public MemoryInfo() {
    }
    
    public MemoryInfo(Parcel in) {
        total = in.readLong();
        free = in.readLong();
        used = in.readLong();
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
    
    public static final Creator<MemoryInfo> CREATOR = new Creator<MemoryInfo>() {
        @Override
        public MemoryInfo createFromParcel(Parcel in) {
            return new MemoryInfo(in);
        }
        
        @Override
        public MemoryInfo[] newArray(int size) {
            return new MemoryInfo[size];
        }
    };
}
