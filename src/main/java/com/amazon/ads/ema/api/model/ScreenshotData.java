/*
 * Carries a captured image as raw bytes together with its format string, pixel size and file size,
 * and moves it through a Parcel in that same order.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Screenshot image data.
 */
public class ScreenshotData implements Parcelable {
    
    public byte[] imageData;
    public String format;
    public int widthPx;
    public int heightPx;
    public long fileSizeBytes;
    
    public ScreenshotData() {
    }
    
    public ScreenshotData(Parcel in) {
        // createByteArray reads the length-prefixed array written by writeByteArray and returns
        // null if null was sent. The whole image travels inside the Parcel, so its size counts
        // against the Binder transaction limit.
        imageData = in.createByteArray();
        format = in.readString();
        widthPx = in.readInt();
        heightPx = in.readInt();
        fileSizeBytes = in.readLong();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(imageData);
        dest.writeString(format);
        dest.writeInt(widthPx);
        dest.writeInt(heightPx);
        dest.writeLong(fileSizeBytes);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<ScreenshotData> CREATOR = new Creator<ScreenshotData>() {
        @Override
        public ScreenshotData createFromParcel(Parcel in) {
            return new ScreenshotData(in);
        }
        
        @Override
        public ScreenshotData[] newArray(int size) {
            return new ScreenshotData[size];
        }
    };
}
