/*
 * Wraps ScreenshotData in a response envelope of code, message and timestamp so a screenshot
 * result can be passed across processes as one Parcelable.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * API response for screenshot operation.
 * Contains response metadata and screenshot data.
 */
public class ScreenshotResult implements Parcelable {
    
    public int code;
    public String message;
    public String timestamp;
    public ScreenshotData data;
    
    public ScreenshotResult() {
    }
    
    public ScreenshotResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // The nested payload is read last with its own class loader, matching writeToParcel. A
        // null payload comes back as null, so callers should check data before reading the image.
        data = in.readParcelable(ScreenshotData.class.getClassLoader());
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
    
    public static final Creator<ScreenshotResult> CREATOR = new Creator<ScreenshotResult>() {
        @Override
        public ScreenshotResult createFromParcel(Parcel in) {
            return new ScreenshotResult(in);
        }
        
        @Override
        public ScreenshotResult[] newArray(int size) {
            return new ScreenshotResult[size];
        }
    };
}
