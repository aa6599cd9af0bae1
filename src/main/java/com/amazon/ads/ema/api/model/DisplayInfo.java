/*
 * Carries a display mode across a binder: width, height, refresh rate and density. They are
 * written as int, int, float, int, and the Parcel constructor reads them back in that same order.
 * A change to one side without the other shifts every following field. CREATOR rebuilds instances
 * through the Parcel constructor.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Display mode reported over HDMI.
 * Parcel contract of the Amazon EMA device management service (bound by
 * AmazonDeviceServiceConnectorImpl); the service itself runs on the device.
 */
public class DisplayInfo implements Parcelable {
    
    public int width;
    public int height;
    public float refreshRate;
    public int density;
    
    public DisplayInfo() {
    }
    
    public DisplayInfo(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        refreshRate = in.readFloat();
        density = in.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(refreshRate);
        dest.writeInt(density);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<DisplayInfo> CREATOR = new Creator<DisplayInfo>() {
        @Override
        public DisplayInfo createFromParcel(Parcel in) {
            return new DisplayInfo(in);
        }
        
        @Override
        public DisplayInfo[] newArray(int size) {
            return new DisplayInfo[size];
        }
    };
}
