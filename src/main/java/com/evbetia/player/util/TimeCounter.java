/*
 * Accumulates the total length and the number of intervals measured through a TimeProvider,
 * discarding any interval shorter than minTimeDelta. A lastStartTime of 0 means no interval is
 * open. start closes any open interval before opening a new one, so two starts in a row count the
 * first interval. add merges precomputed totals.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.time.TimeProvider;

public class TimeCounter {

    public long lastStartTime = 0;
    public long totalTime = 0;
    public int count = 0;
    public TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;
    public final long minTimeDelta;

    public TimeCounter(final long minTimeDelta) {
        this.minTimeDelta = minTimeDelta;
    }

    public TimeCounter(final long minTimeDelta, final TimeProvider timeProvider) {
        this(minTimeDelta);
        this.timeProvider = timeProvider;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public int getCount() {
        return count;
    }

    /**
     * Calling end first means a forgotten end is still counted rather than lost.
     */
    public void start() {
        end();
        lastStartTime = timeProvider.getActiveTime();
    }

    public void end() {
        if (lastStartTime > 0) {

            final long duration = timeProvider.getActiveTime() - lastStartTime;

            // With minTimeDelta 50, a duration of 30 is logged and dropped; neither the total nor
            // the count changes.
            if (duration >= minTimeDelta) {
                totalTime += duration;
                ++count;
            } else {
                AppContext.logger().debug(this, "duration is less than the threshold, rejected: " + duration);
            }

        }

        lastStartTime = 0;
    }

    public void reset() {
        count = 0;
        totalTime = 0;
        lastStartTime =0;
    }

    /**
     * Bypasses the threshold and leaves any open interval untouched.
     */
    public void add(final long duration, final int count) {
        this.totalTime += duration;
        this.count += count;
    }

    @Override
    public String toString() {
        return "TimeCounter [lastStartTime=" + lastStartTime + ", totalTime=" + totalTime + ", count=" + count + ", minTimeDelta=" + minTimeDelta + "]";
    }


}
