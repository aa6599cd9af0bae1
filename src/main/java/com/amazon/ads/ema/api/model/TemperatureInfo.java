/*
 * Holds CPU and GPU temperatures in Celsius with a thermal state string and parcels them in
 * declaration order.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Temperature information.
 */
public class TemperatureInfo implements Parcelable {
    
    public float cpuCelsius;
    public float gpuCelsius;
    public String thermalState;
    
    public TemperatureInfo() {
    }
    
    public TemperatureInfo(Parcel in) {
        // The two floats come first and in cpu, gpu order; swapping them on one side would not
        // fail but would silently exchange the readings.
        cpuCelsius = in.readFloat();
        gpuCelsius = in.readFloat();
        thermalState = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(cpuCelsius);
        dest.writeFloat(gpuCelsius);
        dest.writeString(thermalState);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<TemperatureInfo> CREATOR = new Creator<TemperatureInfo>() {
        @Override
        public TemperatureInfo createFromParcel(Parcel in) {
            return new TemperatureInfo(in);
        }
        
        @Override
        public TemperatureInfo[] newArray(int size) {
            return new TemperatureInfo[size];
        }
    };
}
