/*
 * Holds one remote event as Gson maps it from JSON: a company key, a barcode, an event name and a
 * free-form map of event data, with plain accessors and a multi-line toString for logging.
 */
package com.evbetia.player.app.event.remote.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RemoteEventDataDto {

    @SerializedName("company_key")
    @Expose
    private String companyKey;

    @SerializedName("barcode")
    @Expose
    private String barcode;

    @SerializedName("event")
    @Expose
    private String event;

    /**
     * When reading, Gson fills this from "event_data" and also accepts "eventData". When writing,
     * it uses "event_data".
     */
    @SerializedName(alternate = {"eventData"}, value = "event_data")
    @Expose
    private Map<String, Object> eventData;

    public String getCompanyKey() {
        return companyKey;
    }

    public void setCompanyKey(String companyKey) {
        this.companyKey = companyKey;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    public void setEventData(Map<String, Object> eventData) {
        this.eventData = eventData;
    }

    @Override
    public String toString() {
        // Each entry becomes a "key - value" line, and null values print as "null". A null map
        // leaves the section empty; for example {temp=36.6} gives "Event data: temp - 36.6\n".
        StringBuilder eventDataStr = new StringBuilder();
        if (eventData != null) {
            for (String key : eventData.keySet()) {
                String data = String.valueOf(eventData.get(key));
                eventDataStr.append(key).append(" - ").append(data).append("\n");
            }
        }
        return "Company key: " + companyKey +
                "\nBarcode: " + barcode +
                "\nEvent: " + event +
                "\nEvent data: " + eventDataStr.toString();
    }
}
