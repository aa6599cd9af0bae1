/*
 * Carries the result code, message and timestamp of an operation that returns no other data across
 * a binder. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them: an int, then two strings. Both sides must change together, or every later field reads
 * shifted data. CREATOR is the static hook the platform uses to rebuild instances and arrays.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * API response of the device management operations that return no data: response metadata only.
 * Parcel contract of the Amazon EMA device management service (bound by
 * AmazonDeviceServiceConnectorImpl); the service itself runs on the device.
 */
public class ApiResponse implements Parcelable {
    
    public int code;
    public String message;
    public String timestamp;
    
    public ApiResponse() {
    }
    
    public ApiResponse(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<ApiResponse> CREATOR = new Creator<ApiResponse>() {
        @Override
        public ApiResponse createFromParcel(Parcel in) {
            return new ApiResponse(in);
        }
        
        @Override
        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };
}
