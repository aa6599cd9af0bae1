/*
 * Wraps a NetworkData payload with a code, message and timestamp so a network status response
 * crosses a Parcel as one object, read back in the same order it was written.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * API response for network status operation.
 * Contains response metadata and network data.
 */
public class NetworkStatus implements Parcelable {
    
    public int code;
    public String message;
    public String timestamp;
    public NetworkData data;
    
    public NetworkStatus() {
    }
    
    public NetworkStatus(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // NetworkData is resolved through its own class loader; if the sender wrote a null
        // payload, data is null here, so callers must check it before use.
        data = in.readParcelable(NetworkData.class.getClassLoader());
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
    
    public static final Creator<NetworkStatus> CREATOR = new Creator<NetworkStatus>() {
        @Override
        public NetworkStatus createFromParcel(Parcel in) {
            return new NetworkStatus(in);
        }
        
        @Override
        public NetworkStatus[] newArray(int size) {
            return new NetworkStatus[size];
        }
    };
}
