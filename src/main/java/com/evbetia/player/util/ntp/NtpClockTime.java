/*
 * Turns one NTP exchange into a clock anchored to the platform's elapsed-real-time counter. The
 * server time at reception is fixed once, and later readings add the elapsed time since then, so
 * later changes to the system clock do not affect it. Keywords in the TimeInfo comments mark the
 * reading as an error or a warning. The remaining methods expose the measured delay and build a
 * debug string that compares server, platform and previous-reading times.
 */
package com.evbetia.player.util.ntp;

import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Strings;

import java.util.List;

import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpClockTime extends ClockTime
{

    public final TimeInfo ntpInfo;

    public final long elapsedTime;
    public final long serverTime;
    public final long elapsedOffset;
    public final long sentPlatform;
    public final long receivedPlatform;
    public final long sentElapsed;
    public final long receivedElapsed;
    public final String comments;
    public final boolean hasErrors;
    public final boolean hasWarnings;

    public NtpClockTime(TimeInfo info, long sentPlatform, long receivedPlatform, long sentElapsed, long receivedElapsed)
    {
        this.ntpInfo = info;
        this.elapsedTime = receivedElapsed;
        // Server time at reception is the local receive time plus the computed offset:
        // receivedPlatform 1,000,040 and offset 250 give 1,000,290.
        this.serverTime = info.getOffset() + receivedPlatform;
        // This maps the elapsed counter to server time: with receivedElapsed 5,040 the offset is
        // 995,250, so an elapsed reading of 6,040 gives 1,001,290.
        this.elapsedOffset = serverTime - receivedElapsed;
        this.sentPlatform = sentPlatform;
        this.receivedPlatform = receivedPlatform;
        this.sentElapsed = sentElapsed;
        this.receivedElapsed = receivedElapsed;

        // The comments are the TimeInfo list in List.toString form. Matching is a case-insensitive
        // substring check, so "Error" or "warning" anywhere in the text sets the flag.
        if (info.getComments() != null && !info.getComments().isEmpty())
        {
            // if comments contain error/warning keywords mark result
            comments = info.getComments().toString();
            String checkComments = comments.toLowerCase();
            hasErrors = checkComments.contains("error");
            hasWarnings = checkComments.contains("warn");
        }
        else
        {
            comments = null;
            hasErrors = hasWarnings = false;
        }
    }

    @Override
    public boolean hasErrors()
    {
        return hasErrors;
    }

    @Override
    public boolean hasWarnings()
    {
        return hasWarnings;
    }

    @Override
    public String getComments()
    {
        return comments;
    }

    @Override
    public boolean isInitialized()
    {
        return true;
    }

    public long getNtpDelay()
    {
        // Falls back to the platform round trip, receive time minus send time, when TimeInfo has
        // no delay.
        return ntpInfo.getDelay() != null ? ntpInfo.getDelay() : receivedPlatform - sentPlatform;
    }

    @Override
    public long getTime()
    {
        return Platform.INSTANCE.elapsedRealtime() + elapsedOffset;
    }

    /**
     * Converts any elapsed-counter reading, past or future, to server time using the same offset.
     */
    public long getTime(long elapsedTime)
    {
        return elapsedOffset + elapsedTime;
    }

    @Override
    public long getSinceReceived()
    {
        return Platform.INSTANCE.elapsedRealtime() - receivedElapsed;
    }

    @Override
    public boolean isReceivedOnline()
    {
        return true;
    }

    @Override
    public String getDebugInfo(ClockTime prevClock)
    {
        StringBuilder s = new StringBuilder();
        long srvNow = getTime();
        long pltNow = System.currentTimeMillis();
        // sinceUpdate is how far server time has advanced since reception; adding it to
        // receivedPlatform shows where the platform clock would be had it kept pace.
        long sinceUpdate = srvNow - serverTime;
        s.append("NtpClockInfo{ ");

        s.append(", srv_curr_t: ").append(Strings.quote((formatLogDate(srvNow))));
        s.append(", plt_curr_t: ").append(Strings.quote((formatLogDate(pltNow))));
        s.append(", plt_rcv_curr_t: ").append(Strings.quote((formatLogDate(receivedPlatform + sinceUpdate))));

        s.append(", round_trip: ").append(ntpInfo.getDelay());
        // This round trip is measured on the elapsed counter, to set beside round_trip from
        // TimeInfo.
        s.append(", round_trip_tot: ").append(receivedElapsed - sentElapsed);
        s.append(", srv_curr: ").append(srvNow);
        s.append(", plt_curr: ").append(pltNow);
        s.append(", plt_rcv_curr: ").append(receivedPlatform + sinceUpdate);
        s.append(", plt_rcv_offset: ").append(ntpInfo.getOffset());
        s.append(", srv_rcv: ").append(serverTime);
        s.append(", plt_snt: ").append(sentPlatform);
        s.append(", plt_rcv: ").append(receivedPlatform);
        s.append(", ela_snt: ").append(sentElapsed);
        s.append(", ela_rcv: ").append(receivedElapsed);
        s.append(", previous: ");

        if (prevClock instanceof NtpClockTime && prevClock.isInitialized())
        {
            s.append("{");
            NtpClockTime prevNtpClock = (NtpClockTime)prevClock;
            s.append("ms_ago: ").append(receivedElapsed - prevNtpClock.receivedElapsed);
            // Drift is how much more server time than elapsed time passed between the two
            // readings: server times 10,000 ms apart over 9,990 ms elapsed give 10.
            s.append(", drift: ").append(serverTime - prevNtpClock.serverTime - (receivedElapsed - prevNtpClock.receivedElapsed));
            s.append("}");
        }
        else
        {
            s.append("ms_ago: \"N/A\"");
        }

        s.append(", msg: ").append(getPacketDetail());

        List<String> comments = ntpInfo.getComments();
        if (comments != null && !comments.isEmpty())
        {
            s.append(", comments: \"");
            s.append(comments.toString());
            s.append('"');
        }

        s.append("}");

        return s.toString();
    }

    public String getPacketDetail()
    {
        // Dumps the reply packet's header fields and its four timestamps for diagnostics.
        NtpV3Packet msg = ntpInfo.getMessage();
        return "{version:" + msg.getVersion() +
                ", mode:" + msg.getMode() +
                ", poll:" + msg.getPoll() +
                ", precision:" + msg.getPrecision() +
                ", delay:" + msg.getRootDelay() +
                ", dispersion:" + msg.getRootDispersionInMillisDouble() +
                ", id:" + msg.getReferenceIdString() +
                ", leap:" + msg.getLeapIndicator() +
                ", stratum:" + msg.getStratum() +
                ", timestamps: {" +
                ", originate:" + getTsStr(msg.getOriginateTimeStamp()) +
                ", transmit:" + getTsStr(msg.getTransmitTimeStamp()) +
                ", receive:" + getTsStr(msg.getReceiveTimeStamp()) +
                ", reference:" + getTsStr(msg.getReferenceTimeStamp()) +
                "} }";
    }

    public static String getTsStr(TimeStamp ts)
    {
        // Missing timestamps print as "null" instead of throwing.
        return ts != null ? ts.toDateString() : "null";
    }
}
