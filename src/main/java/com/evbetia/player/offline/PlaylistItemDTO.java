/*
 * Holds one offline playlist item as public fields plus accessors for JAXB and JSON. Items are
 * built by the offline generator, which orders them and then calls adjustForPlayerItem. That
 * method moves keys into the layout the player expects and fills the event list from the delimited
 * string. Boolean getters treat unset values as false.
 */
package com.evbetia.player.offline;

import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Playlist item of the offline screen, adapted for JAXB and JSON serialization.
 */
@XmlRootElement
class PlaylistItemDTO implements IOrderedKey {
    /**
     * This delimiter splits the eventTypes string in getEventTypesAsList.
     */
    public static final String EVENT_TYPES_DELIMITER = ";";
    public static final int LABEL_MAX_LEN = 40;

    public String playlistKey;
    public Long orderKey;
    /**
     * The modified time defaults to the moment the item is constructed.
     */
    public Long modified = TimeProvider.currentTimeMillis();
    public Long duration;
    public String expireDate;
    public String startDate;
    public Integer startReccurenceTime;
    public Integer expireReccurenceTime;
    public Integer selectedReccurenceDays;
    public Boolean collectStatistics;
    public String creativeKey;
    public String creativeProperties;
    public String creativeLabel;
    public String fileKey;
    public String eventTypes;
    /**
     * The list starts empty and is filled from eventTypes only by adjustForPlayerItem, and only
     * while it is still empty.
     */
    public List<String> eventTypesList = new ArrayList<String>();
    public Boolean playOnlyOnEvent;
    public Boolean ignoreEventsWhilePlaying;
    public int slidePriority;
    public String creativeRefKey;

    public PlaylistItemDTO() {
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public void setPlaylistKey(String playlistKey) {
        this.playlistKey = playlistKey;
    }

    public String getCreativeKey() {
        return creativeKey;
    }

    public void setCreativeKey(String creativeKey) {
        this.creativeKey = creativeKey;
    }

    @Override
    public Long getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(Long orderKey) {
        this.orderKey = orderKey;
    }

    public Long getModified() {
        return modified;
    }

    public void setModified(Long modifiedDate) {
        this.modified = modifiedDate;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStartReccurenceTime(Integer startReccurenceTime) {
        this.startReccurenceTime = startReccurenceTime;
    }

    public Integer getStartReccurenceTime() {
        return this.startReccurenceTime;
    }

    public void setExpireReccurenceTime(Integer expireReccurenceTime) {
        this.expireReccurenceTime = expireReccurenceTime;
    }

    public Integer getExpireReccurenceTime() {
        return this.expireReccurenceTime;
    }

    public void setSelectedReccurenceDays(Integer selectedReccurenceDays) {
        this.selectedReccurenceDays = selectedReccurenceDays;
    }

    public Integer getSelectedReccurenceDays() {
        return this.selectedReccurenceDays;
    }

    public Boolean getCollectStatistics() {
        // A null value means the setting was never given, and the getter reports it as false.
        return collectStatistics != null ? collectStatistics : false;
    }

    public void setCollectStatistics(Boolean collectStatistics) {
        this.collectStatistics = collectStatistics;
    }

    public String getCreativeProperties() {
        return creativeProperties;
    }

    public String getCreativeLabel() {
        return creativeLabel;
    }

    public void setCreativeLabel(String creativeLabel) {
        this.creativeLabel = creativeLabel;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public void setEventTypes(String eventTypes) {
        this.eventTypes = eventTypes;
    }

    /**
     * A blank or null string gives a new empty list. Otherwise String.split drops trailing empty
     * parts, so "a;b" gives [a, b], "a;;b" gives [a, "", b] and "a;" gives [a].
     */
    public List<String> getEventTypesAsList() {
        List<String> eventTypeList = new ArrayList<String>();

        if (StringUtils.isNotBlank(eventTypes)) {
            // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from the
            // result.
            eventTypeList = Arrays.asList(eventTypes.split(EVENT_TYPES_DELIMITER));
        }

        return eventTypeList;
    }

    public Boolean getIgnoreEventsWhilePlaying() {
        return ignoreEventsWhilePlaying == null ? false : ignoreEventsWhilePlaying;
    }

    public void setIgnoreEventsWhilePlaying(Boolean ignoreEventsWhilePlaying) {
        this.ignoreEventsWhilePlaying = ignoreEventsWhilePlaying;
    }

    public Boolean getPlayOnlyOnEvent() {
        return playOnlyOnEvent == null ? false : playOnlyOnEvent;
    }

    public void setPlayOnlyOnEvent(Boolean playOnlyOnEvent) {
        this.playOnlyOnEvent = playOnlyOnEvent;
    }

    public int getSlidePriority() {
        return slidePriority;
    }

    public void setSlidePriority(int slidePriority) {
        this.slidePriority = slidePriority;
    }

    public String getCreativeRefKey() {
        return creativeRefKey;
    }

    public void setCreativeRefKey(String creativeRefKey) {
        this.creativeRefKey = creativeRefKey;
    }

    public void adjustForPlayerItem() {
        // The swap happens only when a file key exists, differs from the creative key, and no ref
        // key is set yet. For example, creative "c1" with file "f1" ends as creativeKey "f1" and
        // creativeRefKey "c1". A second call then does nothing because the ref key is set. Items
        // from generateItem have equal keys and stay unchanged.
        if (fileKey != null && creativeRefKey == null && !StringUtils.equals(creativeKey, fileKey)) {
            creativeRefKey = creativeKey;
            creativeKey = fileKey;
        }

        // A list that was already filled is kept, and eventTypes is parsed only to fill an empty
        // one.
        if (eventTypesList.isEmpty() && !StringUtils.isBlank(eventTypes)) {
            this.eventTypesList = getEventTypesAsList();
        }
    }
}
