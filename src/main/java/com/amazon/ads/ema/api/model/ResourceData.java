/*
 * Collects memory, storage, temperature and CPU snapshots plus an elapsed time into one
 * Parcelable. Each snapshot delegates its own encoding to its type, while this class fixes their
 * order.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * System resource usage data.
 */
public class ResourceData implements Parcelable {
    
    public MemoryInfo memory;
    public StorageInfo storage;
    public TemperatureInfo temperature;
    public CpuInfo cpu;
    public long elapsedMs;
    
    public ResourceData() {
    }
    
    public ResourceData(Parcel in) {
        // The four nested reads follow the order of writeToParcel and each uses that type's class
        // loader. Any snapshot sent as null comes back null, so a reader cannot assume all four
        // are present.
        memory = in.readParcelable(MemoryInfo.class.getClassLoader());
        storage = in.readParcelable(StorageInfo.class.getClassLoader());
        temperature = in.readParcelable(TemperatureInfo.class.getClassLoader());
        cpu = in.readParcelable(CpuInfo.class.getClassLoader());
        elapsedMs = in.readLong();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(memory, flags);
        dest.writeParcelable(storage, flags);
        dest.writeParcelable(temperature, flags);
        dest.writeParcelable(cpu, flags);
        dest.writeLong(elapsedMs);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<ResourceData> CREATOR = new Creator<ResourceData>() {
        @Override
        public ResourceData createFromParcel(Parcel in) {
            return new ResourceData(in);
        }
        
        @Override
        public ResourceData[] newArray(int size) {
            return new ResourceData[size];
        }
    };
}
