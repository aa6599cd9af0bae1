/*
 * Tracks the player's runtime status: screen and app start times, network check times, playlist
 * and item changes, play round count, rotator status and play state. Start times are kept as
 * monotonic elapsed-realtime stamps and turned into wall-clock times only when read, so changes to
 * the wall clock do not shift them. printStatus builds a multi-line debug text from these values,
 * using the static formatters for times and durations. setPlayState notifies the device service
 * only when the state changes. getPlayerStatusJson combines the download and HDMI status maps into
 * JSON and rebuilds that JSON at most once a minute.
 */
package com.evbetia.player.app.status;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.status.download.DownloadStatus;
import com.evbetia.player.app.status.hdmi.HdmiStatus;
import com.evbetia.player.util.time.TimeProvider;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;

import org.apache.commons.lang3.ObjectUtils;
import org.koin.java.KoinJavaComponent;

public class PlayerStatus implements IStatus {

    private volatile String screenName;
    /**
     * Taken once at construction in elapsed-realtime units, so getAppStartTime can derive a
     * wall-clock start time that ignores wall-clock adjustments.
     */
    private final long appElapsedStartTime = TimeProvider.elapsedRealtime();
    /**
     * Stays -1 until setScreenStartTime records the elapsed-realtime stamp.
     */
    private volatile long screenStartElapsedTime = -1;
    private volatile long screenLastNetCheckTime = -1;
    private volatile long screenLastNetOkTime = -1;
    private volatile long screenLastChangeTime = -1;
    private volatile long playitemLastChangeTime = -1;
    private volatile int playitemIndex = -1;
    private volatile int playlistIndex = -1;
    private volatile long playroundCount = -1;
    private volatile String rotatorStatus = null;
    private String creativeKey;
    private String playlistKey;
    /**
     * Cached JSON from getPlayerStatusJson and the wall-clock time it was built; together with the
     * 60000 ms interval they limit how often the JSON is rebuilt.
     */
    private String lastStatusJson = null;
    private long lastStatusRequest = 0;
    private final long STATUS_REQUEST_INTERVAL_MILLIS = 60 * 1000;

    private DownloadStatus downloadStatus = new DownloadStatus();

    private HdmiStatus hdmiStatus = new HdmiStatus();
    /**
     * Resolved through Koin on the first getValue call, which happens in setPlayState.
     */
    private Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
    private volatile PlayState playState = PlayState.stopped;
    /**
     * Wall-clock time of the last updateLastPlayingTime call. While it stays 0, a started state is
     * reported as hang by getPlayState.
     */
    volatile long lastPlayTime = 0;

    public PlayerStatus() {
    }

    public long getScreenStartTime() {
        // Converts the elapsed stamp to wall-clock time by subtracting the elapsed time since
        // then. For example, with wall time 1,000,000,000, elapsed now 500,000 and start stamp
        // 200,000, the result is 999,700,000.
        return TimeProvider.currentTimeMillis() - (TimeProvider.elapsedRealtime() - screenStartElapsedTime);
    }

    public void setScreenStartTime() {
        this.screenStartElapsedTime = TimeProvider.elapsedRealtime();
    }

    public long getScreenLastNetCheckTime() {
        return screenLastNetCheckTime;
    }

    public void setScreenLastNetCheckTime() {
        this.screenLastNetCheckTime = TimeProvider.currentTimeMillis();
    }

    public long getScreenLastNetOkTime() {
        return screenLastNetOkTime;
    }

    public void setScreenLastNetOkTime() {
        this.screenLastNetOkTime = TimeProvider.currentTimeMillis();
    }

    /**
     * the last due-playlist change time
     */
    public long getScreenLastChangeTime() {
        return screenLastChangeTime;
    }

    public void setScreenLastChangeTime() {
        this.screenLastChangeTime = TimeProvider.currentTimeMillis();
    }

    /**
     * The last playlist item change time
     *
     * @return time or -1 if never set
     */
    public long getPlayItemLastChangeTime() {
        return playitemLastChangeTime;
    }

    public void setPlayItemLastChangeTime() {
        this.playitemLastChangeTime = TimeProvider.currentTimeMillis();
    }

    public int getPlayItemIndex() {
        return playitemIndex;
    }

    public int getPlaylistIndex() {
        return playlistIndex;
    }

    /**
     * The playlist index comes first and the item index second, which is the reverse of the field
     * names in the method name.
     */
    public void setPlayItemIndex(int playlistIndex, int itemIndex) {
        this.playitemIndex = itemIndex;
        this.playlistIndex = playlistIndex;
    }

    public void setCreativeKey(String key) {
        this.creativeKey = key;
    }

    public String getCreativeKey() {
        return creativeKey;
    }

    public void setPlaylistKey(String key) {
        this.playlistKey = key;
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public long getPlayRoundCount() {
        return playroundCount;
    }

    public void setPlayRoundCount(int count) {
        playroundCount = count;
    }

    /**
     * Counting starts from -1, so the first increment without a prior setPlayRoundCount gives 0.
     */
    public void incrementPlayRoundCount() {
        playroundCount++;
    }

    public long getAppStartTime() {
        return TimeProvider.currentTimeMillis() - (TimeProvider.elapsedRealtime() - appElapsedStartTime);
    }


    public synchronized String getScreenName() {
        return screenName;
    }

    public synchronized void setScreenName(String name) {
        screenName = name;
    }

    public String getRotatorStatus() {
        return rotatorStatus;
    }

    public void setRotatorStatus(String rotatorStatus) {
        this.rotatorStatus = rotatorStatus;
    }

    /**
     * Appends memory info followed by one line per status value. A connection line is marked stall
     * when its time is older than twice the screen update interval. For example, with a 30000 ms
     * interval, a last check 70000 ms ago is a stall. A time of -1 that was never set also counts
     * as a stall, because now minus -1 is always large.
     */
    public void printStatus(StringBuilder debugText) {
        AppContext.getInstance().printMemoryInfo(debugText);
        debugText.append("\n");

        PlayerStatus status = AppContext.getInstance().getPlayerStatus();

        // Screen Name
        debugText.append("Screen: ");
        debugText.append(status.getScreenName());
        debugText.append("\n");


        long currTime = TimeProvider.currentTimeMillis();
        // Screen Uptime
        debugText.append("Screen uptime: ");
        debugText.append(formatUptime(status.getScreenStartTime(), currTime));
        debugText.append(" ");
        // App Uptime
        debugText.append("App uptime: ");
        debugText.append(formatUptime(status.getAppStartTime(), currTime));
        debugText.append("\n");

        // Screen Status - Last Attempt
        debugText.append("Connection Attempt: ");
        debugText.append(formatLastTime(status.getScreenLastNetCheckTime()));
        if ((currTime - status.getScreenLastNetCheckTime()) > AppContext.getInstance().getScreenUpdateInterval() * 2)
            debugText.append(" (stall!)");
        else
            debugText.append(" (ok)");
        debugText.append("\n");

        // Screen Status - Last Success
        debugText.append("Connection Success: ");
        debugText.append(formatLastTime(status.getScreenLastNetOkTime()));
        if ((currTime - status.getScreenLastNetOkTime()) > AppContext.getInstance().getScreenUpdateInterval() * 2)
            debugText.append(" (stall!)");
        else
            debugText.append(" (ok)");
        debugText.append("\n");

        // Playlist Change
        debugText.append("Playlist Change: ");
        debugText.append(formatLastTime(status.getScreenLastChangeTime()));

        // The switch line appears only after setPlayItemLastChangeTime has stored a positive time.
        if (status.getPlayItemLastChangeTime() > 0) {
            debugText.append("\n");
            debugText.append("Playlist Switch: ");
            debugText.append(formatLastTime(status.getPlayItemLastChangeTime()));
            if (status.getPlayItemIndex() >= -1) {
                debugText.append(", item #");
                debugText.append(Long.toString(status.getPlaylistIndex()));
                debugText.append(".");
                debugText.append(Long.toString(status.getPlayItemIndex()));
            } else {
                debugText.append(" switch ERROR");
            }

            // The round is shown only once the count is at least 0, that is after
            // setPlayRoundCount or after an increment from -1.
            if (status.getPlayRoundCount() >= 0) {
                debugText.append(", round ");
                debugText.append(Long.toString(status.getPlayRoundCount()));
            }
        }

    }

    /**
     * A start time of 0 or below means not yet set and gives "NONE".
     */
    public static String formatUptime(long start, long now) {
        if (start > 0)
            return formatDurationTime(now - start);
        else
            return "NONE";
    }

    public static String formatLastTime(long time) {
        if (time > 0) {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            // It uses the device's default time zone.
            SimpleDateFormat lastTimeFormat = new SimpleDateFormat("M/d HH:mm:ss", Locale.getDefault());
            String result = lastTimeFormat.format(new Date(time));
            return result;
        } else {
            return "NONE";
        }
    }

    /**
     * Whole days are printed as a prefix and the remainder as HH:mm:ss in UTC, so the epoch-based
     * Date reads as a plain duration. For example, 90061000 ms gives 1 day plus 3661000 ms, which
     * prints as "1d 01:01:01". A duration of 0 or below gives "NONE".
     */
    public static String formatDurationTime(long diff) {
        if (diff > 0) {
            StringBuilder result = new StringBuilder();

            if (diff >= 86400000)
                result.append(diff / 86400000).append("d ");

            SimpleDateFormat uptimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            uptimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            result.append(uptimeFormat.format(new Date(diff)));

            return result.toString();
        } else {
            return "NONE";
        }
    }

    public void updateLastPlayingTime() {
        lastPlayTime = TimeProvider.currentTimeMillis();
    }

    public void setPlayState(PlayState state) {
        // ObjectUtils.equals handles null on either side. Repeated calls with the same state send
        // nothing.
        if (!ObjectUtils.equals(playState, state)) {
            playState = state;
            deviceService.getValue().sendDeviceStatus();
        }
    }

    public PlayState getPlayState() {
        // Within 70000 ms of the last play update, the stored state is returned as it is. After
        // that, only started turns into hang. For example, with lastPlayTime 1,000,000 and now
        // 1,080,000, the gap of 80000 ms turns started into hang, while stopped stays stopped.
        if (TimeProvider.currentTimeMillis() - lastPlayTime < 70 * 1000) {
            return playState;
        }
        if (PlayState.started.equals(playState))
            return PlayState.hang;
        return playState;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public HdmiStatus getHdmiStatus() {
        return hdmiStatus;
    }

    @Override
    public Map<String, Object> getStatusMap() {
        // Holds only the derived app start time. getPlayerStatusJson does not include this map.
        Map<String, Object> statuses = new HashMap<>();
        statuses.put("appStartTime", getAppStartTime());
        return statuses;
    }

    @Override
    public String getStatusName() {
        return "playerStatus";
    }

    public String getPlayerStatusJson() {
        long curTime = TimeProvider.currentTimeMillis();
        // The JSON is rebuilt when there is none yet or when the last build is more than 60000 ms
        // old. Otherwise the cached string is returned, so download or HDMI changes can show up to
        // a minute late.
        if (lastStatusJson == null ||
                (lastStatusRequest + STATUS_REQUEST_INTERVAL_MILLIS) < curTime) {
            lastStatusRequest = curTime;
            List<IStatus> statusesList = new LinkedList<>();
            statusesList.add(downloadStatus);
            statusesList.add(hdmiStatus);
            Map<String, Object> statusesMap = new HashMap<>();
            for (IStatus status : statusesList) {
                // Statuses whose map is null or empty are left out. The others are keyed by
                // getStatusName, for example "downloadStatus".
                if (status.getStatusMap() != null && !status.getStatusMap().isEmpty()) {
                    statusesMap.put(status.getStatusName(), status.getStatusMap());
                }
            }
            Gson gson = new Gson();
            lastStatusJson = gson.toJson(statusesMap);
        }
        return lastStatusJson;
    }

    public enum PlayState {
        started,
        stopped,
        hang
    }

    public enum ActivityState {
        down,
        starting,
        started,
        finishing
    }
}
