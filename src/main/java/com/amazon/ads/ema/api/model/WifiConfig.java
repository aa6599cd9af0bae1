/*
 * Describes a WiFi network to join, with SSID, password, security type, hidden flag, priority and
 * optional static IP settings. It carries all of these through a Parcel so the whole configuration
 * can be handed to another process.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WiFi configuration model.
 */
public class WifiConfig implements Parcelable {
    
    /**
     * The SSID of the WiFi network.
     */
    public String ssid;
    
    /**
     * The password for the WiFi network.
     */
    public String password;
    
    /**
     * Security type.
     */
    public String securityType;
    
    /**
     * Whether the network is hidden.
     */
    public boolean hidden;
    
    /**
     * Priority for network selection.
     */
    public int priority;
    
    /**
     * Static IP configuration.
     */
    public StaticIpConfig staticIp;
    
    public WifiConfig() {
    }
    
    public WifiConfig(Parcel in) {
        ssid = in.readString();
        password = in.readString();
        securityType = in.readString();
        hidden = in.readByte() != 0;
        priority = in.readInt();
        // staticIp is read with its own class loader and stays null when the sender left it unset,
        // so a null here means no static IP settings were supplied.
        staticIp = in.readParcelable(StaticIpConfig.class.getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeString(securityType);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeInt(priority);
        // The nested static IP object goes last on both sides; any field added later must be
        // placed to match in the Parcel constructor.
        dest.writeParcelable(staticIp, flags);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<WifiConfig> CREATOR = new Creator<WifiConfig>() {
        @Override
        public WifiConfig createFromParcel(Parcel in) {
            return new WifiConfig(in);
        }
        
        @Override
        public WifiConfig[] newArray(int size) {
            return new WifiConfig[size];
        }
    };
}
