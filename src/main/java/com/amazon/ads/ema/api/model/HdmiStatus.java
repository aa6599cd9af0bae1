/*
 * Wraps HdmiData in a response envelope of code, message and timestamp. It parcels the four in
 * that order so the HDMI result can be handed across processes as one object.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * API response for HDMI status operation.
 * Contains response metadata and HDMI data.
 */
public class HdmiStatus implements Parcelable {
    
    public int code;
    public String message;
    public String timestamp;
    public HdmiData data;
    
    public HdmiStatus() {
    }
    
    public HdmiStatus(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // HdmiData is rebuilt through its own CREATOR using its class loader; a null payload
        // written by the sender is read back as null.
        data = in.readParcelable(HdmiData.class.getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        // flags is passed down so the nested HdmiData, and through it its own nested objects, are
        // written with the same flags.
        dest.writeParcelable(data, flags);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<HdmiStatus> CREATOR = new Creator<HdmiStatus>() {
        @Override
        public HdmiStatus createFromParcel(Parcel in) {
            return new HdmiStatus(in);
        }
        
        @Override
        public HdmiStatus[] newArray(int size) {
            return new HdmiStatus[size];
        }
    };
}
