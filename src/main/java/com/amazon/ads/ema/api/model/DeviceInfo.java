/*
 * Carries a result code, message and timestamp, plus a nested DeviceData, across a binder. The
 * three metadata fields go first, then the nested parcelable. The Parcel constructor mirrors
 * writeToParcel field by field, so both must change together. CREATOR rebuilds instances through
 * that constructor.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * API response for the device information operation.
 * Contains response metadata and device data.
 * Parcel contract of the Amazon EMA device management service (bound by
 * AmazonDeviceServiceConnectorImpl); the service itself runs on the device.
 */
public class DeviceInfo implements Parcelable {
    
    public int code;
    public String message;
    public String timestamp;
    public DeviceData data;
    
    public DeviceInfo() {
    }
    
    public DeviceInfo(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // The DeviceData class loader is passed so the nested object can be rebuilt in this
        // process. A null data written by writeParcelable reads back as null.
        data = in.readParcelable(DeviceData.class.getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        dest.writeParcelable(data, flags);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }
        
        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
