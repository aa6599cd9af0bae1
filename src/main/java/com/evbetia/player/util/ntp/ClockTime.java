/*
 * Defines the contract for a clock reading: current time in epoch milliseconds, age of the
 * reading, and status flags. It also holds two simple implementations and two UTC log formatters.
 * EmptyClockInfo stands for no usable reading, with time 0, errors always flagged and maximal
 * staleness. LocalClockTime applies a fixed offset to the system clock and reports itself as an
 * error-flagged fallback that was not received online.
 */
package com.evbetia.player.util.ntp;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public abstract class ClockTime
{
    /**
     * FastDateFormat is thread-safe, so these shared instances can be used from any thread. The
     * quoted 'U' appends a literal U after the UTC time.
     */
    public static final FastDateFormat LOG_TIME_FORMATTER =
            FastDateFormat.getInstance("HH:mm:ss:SSS 'U'", TimeZone.getTimeZone("UTC"));
    public static final FastDateFormat LOG_DATE_FORMATTER =
            FastDateFormat.getInstance("dd/MM/yy HH:mm:ss:SSS 'U'", TimeZone.getTimeZone("UTC"));

    public static String formatLogDate(long time)
    {
        return LOG_DATE_FORMATTER.format(time);
    }

    public static String formatLogTime(long time)
    {
        return LOG_TIME_FORMATTER.format(time);
    }

    public static final ClockTime EMPTY = new EmptyClockInfo("");

    public abstract boolean hasWarnings();

    public abstract boolean hasErrors();

    public abstract boolean isInitialized();

    public abstract String getComments();

    public abstract long getTime();

    public abstract long getSinceReceived();

    public abstract boolean isReceivedOnline();

    public abstract String getDebugInfo(ClockTime prevClock);

    public static class EmptyClockInfo extends ClockTime
    {
        public final String comments;

        public EmptyClockInfo(String comments)
        {
            // A null or empty message yields "not initialized"; any other message is prefixed, so
            // "timeout" becomes "error: timeout".
            this.comments = StringUtils.isEmpty(comments) ? "not initialized" : "error: " + comments;
        }

        @Override
        public long getTime()
        {
            return 0;
        }

        @Override
        public boolean hasWarnings()
        {
            return false;
        }

        @Override
        public boolean hasErrors()
        {
            return true;
        }

        @Override
        public boolean isInitialized()
        {
            return false;
        }

        @Override
        public String getComments()
        {
            return comments;
        }

        @Override
        public long getSinceReceived()
        {
            // Integer.MAX_VALUE widens to about 2.1 billion ms, roughly 24.8 days, so the empty
            // clock reads as older than any real reading.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isReceivedOnline()
        {
            return false;
        }

        @Override
        public String getDebugInfo(ClockTime prevClock)
        {
            return "{empty}";
        }
    }

    public static class LocalClockTime extends ClockTime
    {
        public final long systemMsOffset;
        public final long systemMsReceived;

        public LocalClockTime(long systemMsOffset, long systemMsReceived)
        {
            this.systemMsOffset = systemMsOffset;
            this.systemMsReceived = systemMsReceived;
        }

        @Override
        public long getTime()
        {
            // The offset is added to the live system clock on each call, so a change to the system
            // clock moves this time too: offset -500 with a system time of 10,000 gives 9,500.
            return System.currentTimeMillis() + systemMsOffset;
        }

        @Override
        public boolean hasWarnings()
        {
            return false;
        }

        @Override
        public boolean hasErrors()
        {
            return true;
        }

        @Override
        public boolean isInitialized()
        {
            return true;
        }

        @Override
        public String getComments()
        {
            return "local clock offset fallback";
        }

        @Override
        public long getSinceReceived()
        {
            // Measured on the system clock, so the age can jump if that clock is adjusted.
            return System.currentTimeMillis() - systemMsReceived;
        }

        @Override
        public boolean isReceivedOnline()
        {
            return false;
        }

        @Override
        public String getDebugInfo(ClockTime prevClock)
        {
            // Subtracting the system clock again recovers systemMsOffset, give or take the
            // milliseconds between the two reads.
            return "{localOffset: " + (getTime() - System.currentTimeMillis()) +
                    "ms, received: " + getSinceReceived() +
                    "ms ago}";
        }
    }
}
