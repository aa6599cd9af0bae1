/*
 * Bundles identifying and version details of the device, plus monitor and timezone strings and an
 * elapsed time, into one Parcelable so they can be passed between processes as a unit.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device information data.
 */
public class DeviceData implements Parcelable {
    
    public String dsn;
    public String emaVersion;
    public String versionName;
    public int versionCode;
    public String kioskApp;
    public String edid;
    public String monitorInfo;
    public String timezone;
    public long elapsedMs;
    
    public DeviceData() {
    }
    
    public DeviceData(Parcel in) {
        dsn = in.readString();
        emaVersion = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        kioskApp = in.readString();
        // Timezone is read before monitorInfo and edid, which is not the declaration order; it
        // must mirror writeToParcel exactly, since strings carry no names and a mismatch would
        // silently swap values.
        timezone = in.readString();
        monitorInfo = in.readString();
        edid = in.readString();
        elapsedMs = in.readLong();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dsn);
        dest.writeString(emaVersion);
        dest.writeString(versionName);
        // versionCode is the only int among the strings, and it sits fourth in both directions.
        dest.writeInt(versionCode);
        dest.writeString(kioskApp);
        dest.writeString(timezone);
        dest.writeString(monitorInfo);
        dest.writeString(edid);
        dest.writeLong(elapsedMs);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<DeviceData> CREATOR = new Creator<DeviceData>() {
        @Override
        public DeviceData createFromParcel(Parcel in) {
            return new DeviceData(in);
        }
        
        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };
}
