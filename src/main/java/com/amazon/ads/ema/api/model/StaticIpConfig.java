/*
 * Carries static IP settings across a binder: an address, a prefix length, a gateway and two DNS
 * servers. All fields are strings except prefixLength, which is written as an int between the
 * address and the gateway. The Parcel constructor reads in the same order, so both sides must
 * change together. CREATOR rebuilds instances.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Static IP settings of a Wi-Fi configuration.
 * Parcel contract of the Amazon EMA device management service (bound by
 * AmazonDeviceServiceConnectorImpl); the service itself runs on the device.
 */
public class StaticIpConfig implements Parcelable {
    
    public String ipAddress;
    public int prefixLength;
    public String gateway;
    public String dns1;
    public String dns2;
    
    public StaticIpConfig() {
    }
    
    public StaticIpConfig(Parcel in) {
        ipAddress = in.readString();
        prefixLength = in.readInt();
        gateway = in.readString();
        dns1 = in.readString();
        dns2 = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ipAddress);
        dest.writeInt(prefixLength);
        dest.writeString(gateway);
        dest.writeString(dns1);
        dest.writeString(dns2);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<StaticIpConfig> CREATOR = new Creator<StaticIpConfig>() {
        @Override
        public StaticIpConfig createFromParcel(Parcel in) {
            return new StaticIpConfig(in);
        }
        
        @Override
        public StaticIpConfig[] newArray(int size) {
            return new StaticIpConfig[size];
        }
    };
}
