/*
 * Base model for one playlist entry, filled from Gson-exposed fields and then bound to its player
 * and owning playlist through setup. It handles item identity (creative key, item id, log key) and
 * detects changes against another copy of the item through modified and contentModified. Play
 * permission combines the item's own scheduling, built lazily from legacy date and recurrence
 * fields, with the owning playlist's permission. A comma separated creativeProperties string is
 * parsed once into a map that feeds touch popup settings, alignment, impression reporting and
 * subclass values such as video volume. Several derived values are cached in fields after first
 * use and not rebuilt.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.IMediaElement;
import com.evbetia.player.model.base.ImpressionReportConf;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.config.PlaylistItemConfig;
import com.evbetia.player.model.item.schedule.PlayScheduleValidator;
import com.evbetia.player.model.item.schedule.models.SchedulingConfig;
import com.evbetia.player.model.item.schedule.models.SchedulingLegacyConverter;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.Strings;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Lazy;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.koin.java.KoinJavaComponent;

/**
 * Model is the concrete subclass itself and is passed on to ModelElement.
 */
public abstract class PlaylistItem<Model extends PlaylistItem<Model>>
    extends ModelElement<Model>
    implements IMediaElement {
    public enum Type{
        CONTENT, MOVIE, PHOTO, ERROR,
    }
    /**
     * Each subclass reports its kind; VideoItem, for example, returns MOVIE.
     */
    public abstract Type getType();

    @Expose
    private String creativeKey;
    /**
     * When set, this key takes precedence over creativeKey in getCreativeKey and getItemId.
     */
    @Expose
    private String creativeRefKey;

    /**
     * When TRUE, both modified and contentModified report a change whatever the other fields hold.
     */
    @Expose
    public Boolean contentChanged;

    @Expose
    public String orderKey;
    @Expose
    public String creativeLabel = null;
    @Expose
    public int duration;
    /**
     * Boxed so that an absent value can be told apart; getModifiedDate maps null to 0.
     */
    @Expose
    public Long modified;
    @Expose
    public int slidePriority;
    @Expose
    public String type;

    @Expose
    public List<String> eventTypesList;

    /**
     * Raw name=value pairs separated by commas, parsed on demand into creativePropertyMap.
     */
    @Expose
    public String creativeProperties = null;
    /**
     * Built on the first getCreativeProperties call and kept, so later changes to
     * creativeProperties are not picked up.
     */
    private Map<String, String> creativePropertyMap;

    @Expose
    public Boolean ignoreEventsWhilePlaying;

    @Expose
    public boolean collectStatistics = false;
    @Expose
    public Boolean playOnlyOnEvent;

    private String playlistKey;
    /**
     * Null when the item has no owning playlist; isPlaylistAllowedToPlay then returns true and
     * getPlaylistScheduling returns the empty config.
     */
    @Nullable
    protected PlaylistModel playlist;

    private ImpressionData impressionData;

    /**
     * Legacy scheduling fields, read only when schedulingConfig is null; in selectedReccurenceDays
     * bit i stands for day i, as formatItemLog reads it.
     */
    @Expose
    protected Integer selectedReccurenceDays;
    @Expose
    protected String startDate;
    @Expose
    protected String expireDate;
    @Expose
    protected Integer startReccurenceTime;
    @Expose
    protected Integer expireReccurenceTime;
    /**
     * When the data does not supply it, getScheduling builds it once from the legacy fields and
     * keeps it.
     */
    @Expose
    @Nullable
    protected SchedulingConfig schedulingConfig;

    private ScreenPlayerModel player;
    @Expose
    @Nullable
    public PlaylistItemConfig config;

    /**
     * Cache for getTouchPopup, set only once a popup URL is found.
     */
    WebPopupData touchPopup;

    static final String CR_PROPERTY_DISPLAY_ALIGN_H = "displayAlignH";
    static final String CR_PROPERTY_DISPLAY_ALIGN_V = "displayAlignV";
    /**
     * Concatenated keys "touch.popupUrl" and so on, looked up in the creative property map.
     */
    private static final String POPUP_URL_PROPERTY = "touch" +".popupUrl";
    private static final String DISMISS_URL_PROPERTY = "touch" +".dismissUrlPattern";
    private static final String DISMISS_DELAY_PROPERTY = "touch" +".dismissDelay";
    private static final String DISMISS_URL_DELAY_PROPERTY = "touch" +".dismissUrlDelay";

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    /**
     * For example, creativeRefKey "A" with creativeKey "B" returns "A"; with no ref key it returns
     * "B".
     */
    public String getCreativeKey() {
        return creativeRefKey != null ? creativeRefKey : creativeKey;
    }

    public void setCreativeKey(String creativeKey) {
        this.creativeKey = creativeKey;
    }

    public void setCreativeRefKey(String creativeKey) {
        this.creativeRefKey = creativeKey;
    }

    /**
     * Ref key "A" with key "B" gives "A:B"; an equal or absent ref key gives just the creative
     * key.
     */
    public String getLogCreativeKey() {
        if (creativeRefKey != null && ! StringUtils.equals(creativeRefKey, creativeKey)) {
            return creativeRefKey+":"+creativeKey;
        } else {
            return creativeKey;
        }
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public void setPlaylistKey(String playlistKey) {
        this.playlistKey = playlistKey;
    }

    /**
     * Must run before getTouchPopup or onSkipCreative, which dereference player.
     */
    public void setup(ScreenPlayerModel player, @Nullable PlaylistModel playlist, String playlistKey){
        this.playlistKey=playlistKey;
        this.player= player;
        this.playlist = playlist;
    }

    public void setContentChanged(Boolean contentChanged) {
        this.contentChanged = contentChanged;
    }

    /**
     * False while no update handler has been assigned.
     */
    @Override
    public synchronized boolean isLoadComplete() {
        IUpdateHandler<?> handler = getUpdateHandler();
        return handler != null && handler.isLoadComplete();
    }

    /**
     * Returns false for the same instance and true for null; otherwise any differing placement,
     * key, timestamp, schedule or event flag, a set contentChanged flag, or the AppContext test
     * switch counts as a change.
     */
    public boolean modified(PlaylistItem<?> otherItem) {
        return otherItem != this && (otherItem == null
                || !ObjectUtils.equals(duration, otherItem.duration)
                || !ObjectUtils.equals(orderKey, otherItem.orderKey)
                || !ObjectUtils.equals(creativeKey, otherItem.creativeKey)
                || !ObjectUtils.equals(creativeRefKey, otherItem.creativeRefKey)
                || isPlaylistKeyDifferent(otherItem)
                || !ObjectUtils.equals(getModifiedDate(), otherItem.getModifiedDate())
                || !ObjectUtils.equals(getScheduling(), otherItem.getScheduling())
                || this.getPlayOnlyOnEvent() != otherItem.getPlayOnlyOnEvent()
                || Boolean.TRUE.equals(contentChanged)
                || AppContext.TEST_FORCE_CACHED_RELOAD
            );
    }

    /**
     * A null playlist key on either side counts as not different, so an item without a key never
     * forces a reload on this point.
     */
    private boolean isPlaylistKeyDifferent(PlaylistItem<?> otherItem) {
        return playlistKey != null && otherItem.playlistKey != null &&
                !ObjectUtils.equals(playlistKey, otherItem.playlistKey);
    }

    /**
     * For example, creative key "c1" and order key "3" give "c1_3".
     */
    public String getItemId() {
        return getCreativeKey()+"_"+ orderKey;
    }

    /**
     * Narrower than modified: only the content timestamp and the contentChanged flag are compared.
     */
    public boolean contentModified(PlaylistItem<?> otherItem) {
        return otherItem != this && (otherItem == null
                || !ObjectUtils.equals(modified, otherItem.modified)
                || Boolean.TRUE.equals(contentChanged)
                );
    }

    @Override
    public abstract void getDownloadStatus(DownloadStatusSnapshot snapshot);

    /**
     * Copies placement, keys and legacy start and expire dates only; recurrence fields are not
     * copied, and a schedulingConfig already built from the old values stays cached.
     */
    public void assignPlaylistDataFrom(PlaylistItem<?> other) {
        duration = other.duration;
        orderKey = other.orderKey;
        creativeKey = other.creativeKey;
        creativeRefKey = other.creativeRefKey;
        expireDate = other.expireDate;
        startDate = other.startDate;
    }

    /**
     * Empty default that subclasses may override.
     */
    public void setContentParameters(Map<String, Object> params) {
    }

    public void setModifiedDate(long value) {
        modified = value;
    }

    /**
     * A missing timestamp reads as 0, so two items both lacking one compare as unmodified.
     */
    public long getModifiedDate() {
        return modified!=null ? modified : 0;
    }

    /**
     * Taken from getMediaKey, which is the plain creativeKey rather than the ref key.
     */
    public String getExtension() {
        return FilenameUtils.getExtension(getMediaKey());
    }

    @Override
    public String getMediaKey() {
        return creativeKey;
    }

    @Override
    public IAppContext getAppContext() {
        return AppContext.getInstance();
    }

    @Override
    public void activateUpdate() {
        // do nothing
    }

    @Override
    public void activateUpdateIfExpired() {
    }

    @Override
    public String getDisplayName() {
        // Falls back to the order key, e.g. "Item 3".
        return creativeLabel != null ? creativeLabel : "Item "+getOrderKey();
    }


    /**
     * Both checks below require the item's own schedule and the owning playlist to allow play.
     */
    public boolean isLoopedOnSchedule() {
        return scheduleValidator.getValue().isLoopedOnSchedule(getScheduling()) && isPlaylistAllowedToPlay();
    }

    public boolean isAllowedToPlay() {
        return scheduleValidator.getValue().isAllowedToPlay(getScheduling()) && isPlaylistAllowedToPlay();
    }

    public boolean isPlaylistAllowedToPlay() {
        return playlist == null || playlist.isAllowedToPlay();
    }

    public String getSkipReason() {
        return null;
    }

    /**
     * For example, "a=1,b=x=y,c" maps a to "1", b to "x=y" since the split stops at the first '=',
     * and c to null.
     */
    private Map<String, String> getCreativeProperties() {
        if (creativePropertyMap == null) {
            creativePropertyMap = new HashMap<>();
            if (creativeProperties != null) {
                String[] propertyList = creativeProperties.split(",");
                for (String propValue : propertyList) {
                    String[] property = propValue.split("=", 2);
                    if (property.length > 0) {
                        creativePropertyMap.put(property[0], property.length > 1 ? property[1] : null);
                    }
                }
            }
        }
        return creativePropertyMap;
    }

    /**
     * Returns null both for an unknown name and for a name given without '='.
     */
    public String getCreativeProperty(String name) {
        return creativeProperties != null ? getCreativeProperties().get(name) : null;
    }

    /**
     * Blank values give null; an unparsable value is logged as a warning and also gives null, e.g.
     * "touch.dismissDelay=5" gives 5 but "=abc" gives null.
     */
    public Long getCreativeLongProperty(String name) {
        String strValue = null;
        Long value = null;
        if (creativeProperties != null) {
            strValue = getCreativeProperties().get(name);
        }
        if (! StringUtils.isBlank(strValue)) {
            try {
                value = Long.parseLong(strValue);
            } catch (Exception e) {
                logWarning("can't parse "+name+" from "+strValue);
            }
        }
        return value;
    }

    public ScreenPlayerModel getPlayer() {
        return player;
    }

    public List<String> getEventTypesList() {
        return this.eventTypesList;
    }

    public void setEventTypesList(List<String> eventTypesList) {
        this.eventTypesList = eventTypesList;
    }

    public String getCreativeLabel() {
        return creativeLabel;
    }

    /**
     * A null flag is treated as false.
     */
    public Boolean getPlayOnlyOnEvent() {
        return this.playOnlyOnEvent != null && this.playOnlyOnEvent;
    }

    public Boolean getIgnoreEventsWhilePlaying() {
        return this.ignoreEventsWhilePlaying != null && this.ignoreEventsWhilePlaying;
    }

    public int getSlidePriority() {
        return this.slidePriority;
    }

    /**
     * Builds the popup data once, and only when a non-empty popup URL property exists; otherwise
     * it returns null uncached, so each call checks again.
     */
    public WebPopupData getTouchPopup() {
        if (touchPopup == null) {
            String webPagePopupUrl = getCreativeProperty(POPUP_URL_PROPERTY);
            if (webPagePopupUrl == null || webPagePopupUrl.isEmpty()) {
                return null;
            }
            // Requires setup to have set player; the URL is passed through the player's text
            // transformation before use.
            webPagePopupUrl = player.transformText(webPagePopupUrl);
            String dismissPatternStr = getCreativeProperty(DISMISS_URL_PROPERTY);
            Pattern dismissUrlPattern = null;
            // A missing dismiss pattern also ends in the catch, since Pattern.compile rejects
            // null; the popup is then built with a null pattern.
            try {
                dismissUrlPattern = Pattern.compile(dismissPatternStr);
            } catch (Exception ex) {
                logWarning("can't parse "+DISMISS_URL_PROPERTY+" from " + dismissPatternStr, ex);
            }
            // Delay properties are read in seconds; WebPopupData converts them to milliseconds.
            touchPopup = new WebPopupData(webPagePopupUrl,
                    getCreativeLongProperty(DISMISS_DELAY_PROPERTY),
                    dismissUrlPattern,
                    getCreativeLongProperty(DISMISS_URL_DELAY_PROPERTY)
                );
        }
        return touchPopup;
    }

    /**
     * Alignment comes from the displayAlignH property; a missing value is passed on as null to
     * ScaleAlignment.
     */
    public ScaleAlignment getScaleTypeX() {
        return ScaleAlignment.getAlignH(getCreativeProperty(CR_PROPERTY_DISPLAY_ALIGN_H));
    }

    public ScaleAlignment getScaleTypeY() {
        return ScaleAlignment.getAlignV(getCreativeProperty(CR_PROPERTY_DISPLAY_ALIGN_V));
    }


    /**
     * Builds a log line of the label plus only the schedule parts that differ from defaults: blank
     * dates or the two fixed placeholder date strings are skipped, as are null or zero recurrence
     * times.
     */
    public String formatItemLog() {
        StringBuilder log = new StringBuilder();
        Date currentDate = Calendar.getInstance().getTime();
        if (! StringUtils.isBlank(startDate) && !"0000-00-00 00:00:00".equals(startDate)) {
            log.append(" start=");
            log.append(org.apache.commons.lang3.time.FastDateFormat.getInstance("dd/MM/yy HH::mm:ss").format(stringDateUtil.getValue().stringToDate(startDate, currentDate, false)));
        }
        if (! StringUtils.isBlank(expireDate) && !"9999-12-30 00:00:00".equals(expireDate)) {
            log.append(" expir=");
            log.append(org.apache.commons.lang3.time.FastDateFormat.getInstance("dd/MM/yy HH::mm:ss").format(stringDateUtil.getValue().stringToDate(expireDate, currentDate, false)));
        }
        Date t;
        if (startReccurenceTime != null && startReccurenceTime!=0) {
            t = stringDateUtil.getValue().secToDayTime(startReccurenceTime);
            log.append(" rec.start=");
            log.append(org.apache.commons.lang3.time.FastDateFormat.getInstance("HH::mm:ss").format(t));
        }
        if (expireReccurenceTime != null && expireReccurenceTime != 0) {
            t = stringDateUtil.getValue().secToDayTime(expireReccurenceTime);
            log.append(" rec.expir=");
            log.append(org.apache.commons.lang3.time.FastDateFormat.getInstance("HH::mm:ss").format(t));
        }
        String expireDays="";
        if (selectedReccurenceDays != null) {
            // Each set bit i adds "i,"; for example 5, binary 101, gives "0,2,".
            for (int i = 0; i < 7; i++) {
                if ((selectedReccurenceDays & 1 << i) != 0) {
                    expireDays += i + ",";
                }
            }
        }
        if (! StringUtils.isBlank(expireDays)) {
            log.append(" rec.days=(");
            log.append(expireDays);
            // Drops the trailing comma of the day list just appended, so "0,2," becomes "0,2".
            log.setLength(log.length()-1);
            log.append(")");
            log.append(expireDays);
        }
        return getCreativeLabel() + log;
    }

    /**
     * Forwards to the player's screen, so setup must have set player.
     */
    public void onSkipCreative(String skipReason) {
        getPlayer().getScreen().onSkipCreative(this, skipReason);
    }

    /**
     * Reads an ImpressionReportConf JSON from the impressionReportConf property; only an enabled
     * config yields keyed data, while a missing, disabled or unparsable one falls back to a
     * default ImpressionData, so after the first call the result is never null and is cached.
     */
    public ImpressionData getImpressionData() {
        if (impressionData == null) {
            String impressionConf = getCreativeProperty("impressionReportConf");
            if (! StringUtils.isEmpty(impressionConf)) {
                try {
                    ImpressionReportConf conf = Strings.GSON.fromJson(impressionConf, ImpressionReportConf.class);
                    if (conf != null && conf.enabled)
                        impressionData = new ImpressionData(conf.impressionKey);
                } catch (Exception ex) {
                    logError("error parsing item impressionConf", ex);
                }
            }
            if (impressionData == null) {
                impressionData = new ImpressionData();
            }
        }
        return impressionData;
    }

    /**
     * Koin lazy injection, resolved on the first getValue call.
     */
    private final Lazy<StringDateUtil> stringDateUtil = KoinJavaComponent.inject(StringDateUtil.class);
    private final Lazy<PlayScheduleValidator> scheduleValidator = KoinJavaComponent.inject(PlayScheduleValidator.class);

    /**
     * Built once; later changes to the legacy fields do not alter the cached config.
     */
    public SchedulingConfig getScheduling() {
        if (schedulingConfig == null ) {
            schedulingConfig = SchedulingLegacyConverter.createConfig(
                    startDate,
                    expireDate,
                    startReccurenceTime,
                    expireReccurenceTime,
                    selectedReccurenceDays
            );
        }
        return schedulingConfig;
    }

    /**
     * Returns the empty config when the item has no owning playlist.
     */
    public SchedulingConfig getPlaylistScheduling() {
        return playlist!=null ? playlist.getScheduling() : SchedulingConfig.getEMPTY_CONFIG();
    }
}
