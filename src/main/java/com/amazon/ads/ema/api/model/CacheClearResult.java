/*
 * Wraps a CacheClearData payload with a code, message and timestamp so the whole cache clear
 * response crosses a Parcel as one object. The nested payload is written and read through its own
 * Parcelable methods.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * API response for cache clear operation.
 * Contains response metadata and cache clear data.
 */
public class CacheClearResult implements Parcelable {
    
    public int code;
    public String message;
    public String timestamp;
    public CacheClearData data;
    
    public CacheClearResult() {
    }
    
    public CacheClearResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // Passes the CacheClearData class loader so the nested object can be found when
        // unmarshalling; a null data written by writeParcelable comes back as null.
        data = in.readParcelable(CacheClearData.class.getClassLoader());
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
    
    public static final Creator<CacheClearResult> CREATOR = new Creator<CacheClearResult>() {
        @Override
        public CacheClearResult createFromParcel(Parcel in) {
            return new CacheClearResult(in);
        }
        
        @Override
        public CacheClearResult[] newArray(int size) {
            return new CacheClearResult[size];
        }
    };
}
