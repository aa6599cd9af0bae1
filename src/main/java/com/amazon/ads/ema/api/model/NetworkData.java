/*
 * Carries the state of the active network across a binder: its type, whether it is connected, a
 * nested EthernetInfo, the Wi-Fi SSID, address and signal level, and an elapsed time in
 * milliseconds. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, so both must change together. CREATOR rebuilds instances through that constructor.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Network connection data: the active connection type and its interfaces.
 * Parcel contract of the Amazon EMA device management service (bound by
 * AmazonDeviceServiceConnectorImpl); the service itself runs on the device.
 */
public class NetworkData implements Parcelable {
    
    public String type;
    public boolean connected;
    public EthernetInfo ethernet;
    public String wifiSsid;
    public String wifiIpAddress;
    public int wifiSignalLevel;
    public long elapsedMs;
    
    public NetworkData() {
    }
    
    public NetworkData(Parcel in) {
        type = in.readString();
        // The boolean travels as one byte. Any nonzero byte reads as true, so the 1 or 0 written
        // below round-trips.
        connected = in.readByte() != 0;
        // The EthernetInfo class loader lets the nested object be rebuilt; a null ethernet written
        // by writeParcelable reads back as null.
        ethernet = in.readParcelable(EthernetInfo.class.getClassLoader());
        wifiSsid = in.readString();
        wifiIpAddress = in.readString();
        wifiSignalLevel = in.readInt();
        elapsedMs = in.readLong();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeParcelable(ethernet, flags);
        dest.writeString(wifiSsid);
        dest.writeString(wifiIpAddress);
        dest.writeInt(wifiSignalLevel);
        dest.writeLong(elapsedMs);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<NetworkData> CREATOR = new Creator<NetworkData>() {
        @Override
        public NetworkData createFromParcel(Parcel in) {
            return new NetworkData(in);
        }
        
        @Override
        public NetworkData[] newArray(int size) {
            return new NetworkData[size];
        }
    };
}
