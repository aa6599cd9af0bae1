/*
 * Holds the power state of the HDMI device and parcels it field by field, with the constructor
 * reading exactly what writeToParcel writes.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Power status of the HDMI device.
 */
public class PowerStatus implements Parcelable {
    
    public boolean displayOn;
    /**
     * state is a free string here; nothing in this class checks it against displayOn.
     */
    public String state;
    public long lastUpdatedMs;
    public boolean canControl;
    
    public PowerStatus() {
    }
    
    public PowerStatus(Parcel in) {
        displayOn = in.readByte() != 0;
        state = in.readString();
        // canControl is read before lastUpdatedMs, the reverse of their declaration order; both
        // sides must keep this order, or the byte and the long would be misread.
        canControl = in.readByte() != 0;
        lastUpdatedMs = in.readLong();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (displayOn ? 1 : 0));
        dest.writeString(state);
        dest.writeByte((byte) (canControl ? 1 : 0));
        dest.writeLong(lastUpdatedMs);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<PowerStatus> CREATOR = new Creator<PowerStatus>() {
        @Override
        public PowerStatus createFromParcel(Parcel in) {
            return new PowerStatus(in);
        }
        
        @Override
        public PowerStatus[] newArray(int size) {
            return new PowerStatus[size];
        }
    };
}
