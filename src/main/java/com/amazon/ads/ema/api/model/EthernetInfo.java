/*
 * Reports whether an Ethernet link is up along with its IP and MAC address strings, and carries
 * them through a Parcel in the order connected, ipAddress, macAddress.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ethernet connection information.
 */
public class EthernetInfo implements Parcelable {
    
    public boolean connected;
    public String ipAddress;
    public String macAddress;
    
    public EthernetInfo() {
    }
    
    public EthernetInfo(Parcel in) {
        // The connection flag is stored as one byte and read back as true for any non-zero value;
        // the two strings may be null and stay null after the trip.
        connected = in.readByte() != 0;
        ipAddress = in.readString();
        macAddress = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeString(ipAddress);
        dest.writeString(macAddress);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<EthernetInfo> CREATOR = new Creator<EthernetInfo>() {
        @Override
        public EthernetInfo createFromParcel(Parcel in) {
            return new EthernetInfo(in);
        }
        
        @Override
        public EthernetInfo[] newArray(int size) {
            return new EthernetInfo[size];
        }
    };
}
