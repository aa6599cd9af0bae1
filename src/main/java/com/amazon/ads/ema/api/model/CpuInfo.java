/*
 * Carries a core count and a usage figure across a binder. writeToParcel writes an int and then a
 * float, and the Parcel constructor reads them back in that same order. If one side is reordered
 * without the other, the bytes land in the wrong fields. CREATOR rebuilds instances through the
 * Parcel constructor.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CPU load data.
 * Parcel contract of the Amazon EMA device management service (bound by
 * AmazonDeviceServiceConnectorImpl); the service itself runs on the device.
 */
public class CpuInfo implements Parcelable {
    
    public int cores;
    public float usage;
    
    public CpuInfo() {
    }
    
    public CpuInfo(Parcel in) {
        cores = in.readInt();
        usage = in.readFloat();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cores);
        dest.writeFloat(usage);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<CpuInfo> CREATOR = new Creator<CpuInfo>() {
        @Override
        public CpuInfo createFromParcel(Parcel in) {
            return new CpuInfo(in);
        }
        
        @Override
        public CpuInfo[] newArray(int size) {
            return new CpuInfo[size];
        }
    };
}
