/*
 * Gathers HDMI output state into one Parcelable: plain flags and strings first, then nested
 * DisplayInfo, PowerStatus and AudioStatus objects. Both the Parcel constructor and writeToParcel
 * put the primitives and strings ahead of the nested objects, so the wire order differs from the
 * field declarations. CREATOR relies on the two staying in step.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HDMI output status data.
 * Contains HDMI connection status, audio, power state, display information, EDID data, and CEC status.
 */
public class HdmiData implements Parcelable {
    
    public boolean connected;
    public String edid;
    public DisplayInfo display;
    public PowerStatus power;
    public AudioStatus audio;
    public String monitorInfo;
    public boolean cecEnabled;
    public boolean activeSource;
    
    public HdmiData() {
    }
    
    public HdmiData(Parcel in) {
        connected = in.readByte() != 0;
        edid = in.readString();
        monitorInfo = in.readString();
        cecEnabled = in.readByte() != 0;
        activeSource = in.readByte() != 0;
        // Each nested object is read with its own class loader and comes back null when the sender
        // left it unset; the three must stay in display, power, audio order.
        display = in.readParcelable(DisplayInfo.class.getClassLoader());
        power = in.readParcelable(PowerStatus.class.getClassLoader());
        audio = in.readParcelable(AudioStatus.class.getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeString(edid);
        dest.writeString(monitorInfo);
        dest.writeByte((byte) (cecEnabled ? 1 : 0));
        dest.writeByte((byte) (activeSource ? 1 : 0));
        dest.writeParcelable(display, flags);
        dest.writeParcelable(power, flags);
        dest.writeParcelable(audio, flags);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<HdmiData> CREATOR = new Creator<HdmiData>() {
        @Override
        public HdmiData createFromParcel(Parcel in) {
            return new HdmiData(in);
        }
        
        @Override
        public HdmiData[] newArray(int size) {
            return new HdmiData[size];
        }
    };
}
