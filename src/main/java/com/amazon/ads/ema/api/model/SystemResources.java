/*
 * Wraps ResourceData in a response envelope of code, message and timestamp, written and read in
 * that order, so the system resources result crosses a Parcel as one object.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * API response for system resources operation.
 * Contains response metadata and resource data.
 */
public class SystemResources implements Parcelable {
    
    public int code;
    public String message;
    public String timestamp;
    public ResourceData data;
    
    public SystemResources() {
    }
    
    public SystemResources(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // ResourceData and its nested snapshots are rebuilt through their own CREATORs; a null
        // payload is read back as null, so callers should check data first.
        data = in.readParcelable(ResourceData.class.getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        dest.writeParcelable(data, flags);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<SystemResources> CREATOR = new Creator<SystemResources>() {
        @Override
        public SystemResources createFromParcel(Parcel in) {
            return new SystemResources(in);
        }
        
        @Override
        public SystemResources[] newArray(int size) {
            return new SystemResources[size];
        }
    };
}
