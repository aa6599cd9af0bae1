package com.evbetia.player.app.event.remote.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of the remote events API: {"data": {...}}.
 */
public class RemoteEventDto {

    @SerializedName("data")
    @Expose
    private RemoteEventDataDto data;

    public RemoteEventDataDto getData() {
        return data;
    }

    public void setData(RemoteEventDataDto data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
