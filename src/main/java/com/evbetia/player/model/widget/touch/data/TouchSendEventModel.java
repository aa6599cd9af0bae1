/*
 * Holds the settings of a "send event" action, read from JSON through the Gson annotations: one
 * target address or a list of them, a port, an event name and its data. getPlayerFullUrl joins an
 * address and the port with the EVENT URI to form a target URL, and getEventDataRequestModel packs
 * the name and data into an Event request body.
 */
package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.app.webserver.HTTPDUriType;
import com.evbetia.player.app.webserver.request.Event;
import com.evbetia.player.app.webserver.request.EventData;
import com.evbetia.player.util.CollectionsUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TouchSendEventModel {
    @Expose
    @SerializedName("playerIp")
    private String playerIp;
    @Expose
    @SerializedName("playerIps")
    private List<String> playerIps;
    @Expose
    @SerializedName("playerPort")
    private String playerPort;
    @Expose
    @SerializedName("eventName")
    private String eventName;
    @Expose
    @SerializedName("eventData")
    private List<EventData> eventData;

    public String getPlayerIp() {
        return playerIp;
    }

    public List<String> getPlayerIps() {
        return playerIps;
    }

    public String getPlayerPort() {
        return playerPort;
    }

    public String getEventName() {
        return eventName;
    }

    public List<EventData> getEventData() {
        return eventData;
    }

    /**
     * Uses only the first entry of playerIps and, unlike the one-argument form, does not require
     * the port to be set. With no list it returns null, even when playerIp is set.
     */
    public String getPlayerFullUrl() {
        if (!CollectionsUtil.isEmpty(playerIps)) {
            return playerIps.get(0) + ":" + playerPort + HTTPDUriType.EVENT.getUri();
        }
        return null;
    }

    /**
     * Returns null unless both the given address and the port are non-empty. For example, address
     * "p1" with port "8080" gives "p1:8080" followed by the EVENT URI.
     */
    public String getPlayerFullUrl(String playerIp) {
        if (!StringUtils.isEmpty(playerIp) && !StringUtils.isEmpty(playerPort)) {
            return playerIp + ":" + playerPort + HTTPDUriType.EVENT.getUri();
        }
        return null;
    }

    /**
     * Builds a new Event on each call, holding the same eventData list and the event name.
     */
    public Event getEventDataRequestModel() {
        Event eventRequest = new Event();
        eventRequest.setEventData(eventData);
        eventRequest.setEventName(eventName);
        return eventRequest;
    }
}
