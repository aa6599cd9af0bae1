/*
 * Holds one ad chosen for display: the fetched entry, its web media, an optional reason it cannot
 * be shown, and two elapsed-clock timestamps for when it was fetched and popped. Long.MAX_VALUE
 * marks a timestamp that was never set. getSkipReason turns this state into a message, or returns
 * null once the media is fully loaded without error. equals and hashCode both cover all five
 * fields.
 */
package com.evbetia.player.model.widget.servead;

import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.util.Objects;
import com.evbetia.player.util.time.TimeProvider;

public class ServeAdDisplayData {
    public final ServeAdFetchEntry entry;
    public final WebMedia<?> media;
    public final long fetchElapsedTime;
    public final long popElapsedTime;
    private final String loadSkipReason;

    public ServeAdDisplayData(ServeAdFetchEntry entry, WebMedia<?> media, String loadSkipReason, long fetchElapsedTime, long popElapsedTime) {
        this.entry = entry;
        this.media = media;
        this.loadSkipReason = loadSkipReason;
        this.fetchElapsedTime = fetchElapsedTime;
        this.popElapsedTime = popElapsedTime;
    }

    /**
     * Copies the references of all five fields, so the copy shares entry and media with the
     * source.
     */
    public ServeAdDisplayData(ServeAdDisplayData other) {
        this(other.entry, other.media, other.loadSkipReason, other.fetchElapsedTime, other.popElapsedTime);
    }

    /**
     * Placeholder with neither timestamp set, so hasFetchTime is false and an ad built this way
     * never counts as expired.
     */
    public ServeAdDisplayData() {
        this(null, null, "initializing", Long.MAX_VALUE, Long.MAX_VALUE);
    }

    /**
     * Records the current elapsed time as the pop time, so rotation timing measured through
     * getPopElapsed starts from the moment this reason was created.
     */
    public ServeAdDisplayData(String loadSkipReason) {
        this(null, null, loadSkipReason, Long.MAX_VALUE, TimeProvider.elapsedRealtime());
    }

    public ServeAdFetchEntry getEntry() {
        return entry;
    }

    public WebMedia<?> getMedia() {
        return media;
    }

    public String getSkipReason() {
        // Checks run in this order: explicit reason, missing entry, missing media, then media
        // readiness. The first match wins.
        String errFormat = "no ad to display (%s)";
        if (loadSkipReason != null) {
            return String.format(errFormat, loadSkipReason);
        }
        if (entry == null) {
            return String.format(errFormat, "no data");
        }
        if (media == null) {
            return String.format(errFormat, "no media");
        }
        // Ready means completely loaded, no error and non-null media content. An error message
        // takes precedence over progress text.
        if (!(media.isCompletelyLoaded() && !media.hasError() && (media.getMedia() != null))) {
            if (media.hasError()) {
                return String.format(errFormat, "media error " + media.getErrorText());
            }

            String loadState = "media is not ready";
            long loadProgress = media.getLoadProgress();
            if (loadProgress > 0) {
                // With progress 512 and size 2048 this yields "no ad to display (media is not
                // ready, 512 loaded  of 2048)", with two spaces before "of".
                loadState += ", " + loadProgress + " loaded ";
                long loadSize = media.getLoadSize();
                if (loadSize > 0) {
                    loadState += " of " + loadSize;
                }
            }
            return String.format(errFormat, loadState);
        }
        return null;
    }

    /**
     * Unlike getSkipReason, a missing entry or missing media counts as complete here, and
     * readiness comes from the media's isLoadComplete rather than isCompletelyLoaded.
     */
    public boolean isLoadComplete() {
        // nothing to wait for when there is no entry or no media
        return entry == null || media == null || media.isLoadComplete();
    }

    public boolean hasFetchTime() {
        return fetchElapsedTime < Long.MAX_VALUE;
    }

    public long getFetchElapsed() {
        return TimeProvider.elapsedDiff(fetchElapsedTime);
    }

    public long getPopElapsed() {
        return TimeProvider.elapsedDiff(popElapsedTime);
    }

    public String getLoadSkipReason() {
        return loadSkipReason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServeAdDisplayData that = (ServeAdDisplayData) o;
        return popElapsedTime == that.popElapsedTime &&
                fetchElapsedTime == that.fetchElapsedTime &&
                Objects.equal(entry, that.entry) &&
                Objects.equal(media, that.media) &&
                Objects.equal(loadSkipReason, that.loadSkipReason);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entry, media, popElapsedTime, fetchElapsedTime, loadSkipReason);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("entry", entry)
                .add("media", media)
                .add("popElapsedTime", popElapsedTime)
                .add("fetchElapsedTime", fetchElapsedTime)
                .add("loadSkipReason", loadSkipReason)
                .toString();
    }
}
