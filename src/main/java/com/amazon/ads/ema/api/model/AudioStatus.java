/*
 * Carries the audio state of a connected HDMI device between processes as a Parcelable. The Parcel
 * constructor and writeToParcel must visit the fields in one identical order, and CREATOR rebuilds
 * instances on the receiving side.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio status of the connected HDMI device.
 */
public class AudioStatus implements Parcelable {
    
    public boolean muted;
    public int volume;
    public boolean canControl;
    public long lastUpdatedMs;
    
    public AudioStatus() {
    }
    
    /**
     * Reads volume first, not muted, because writeToParcel puts volume first; reordering either
     * side alone would shift every later field.
     */
    public AudioStatus(Parcel in) {
        volume = in.readInt();
        muted = in.readByte() != 0;
        canControl = in.readByte() != 0;
        lastUpdatedMs = in.readLong();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(volume);
        dest.writeByte((byte) (muted ? 1 : 0));
        dest.writeByte((byte) (canControl ? 1 : 0));
        dest.writeLong(lastUpdatedMs);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<AudioStatus> CREATOR = new Creator<AudioStatus>() {
        @Override
        public AudioStatus createFromParcel(Parcel in) {
            return new AudioStatus(in);
        }
        
        @Override
        public AudioStatus[] newArray(int size) {
            return new AudioStatus[size];
        }
    };
}
