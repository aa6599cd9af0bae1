/*
 * Unit tests of NtpClockTime built from hand-made server packets. The sample helper fixes the
 * client's send time at T1 (elapsed 5000) and varies the server's receive and transmit times and
 * the round trip. The test checks the derived delay, the server time and the elapsed-to-server
 * mapping, the comparator that picks among samples, and the error flag.
 */
package com.evbetia.player.util.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;

/** An NTP sample's offset and round trip from its four timestamps, and which samples count. */
public class NtpOffsetTest {

    /**
     * A fixed wall-clock time in epoch milliseconds, used as the client's send time in every
     * sample.
     */
    private static final long T1 = 1_700_000_000_000L;
    private static final long HOUR = 3600_000L;

    /** A sample sent at T1 (elapsed 5000) that came back after returnMs; the server got it at receive and answered at transmit. */
    private static NtpClockTime sample(boolean withOriginate, long receive, long transmit, long returnMs) {
        NtpV3Packet packet = new NtpV3Impl();
        packet.setMode(NtpV3Packet.MODE_SERVER);
        // With a zero originate timestamp the sample reports errors, as the last assertion checks.
        packet.setOriginateTimeStamp(withOriginate ? TimeStamp.getNtpTime(T1) : new TimeStamp(0));
        packet.setReceiveTimeStamp(TimeStamp.getNtpTime(receive));
        packet.setTransmitTime(TimeStamp.getNtpTime(transmit));
        return new NtpClockTime(new TimeInfo(packet, T1 + returnMs, true), T1, T1 + returnMs, 5000, 5000 + returnMs);
    }

    @Test
    public void offsetAndRoundTrip() {
        // the server runs 2 h ahead: 30 ms on the way out, 20 ms in the server, 50 ms back
        NtpClockTime clock = sample(true, T1 + 2 * HOUR + 30, T1 + 2 * HOUR + 50, 100);
        // The 100 ms round trip minus the server's 50 − 30 = 20 ms gives 80.
        assertEquals("the round trip leaves out the server's 20 ms", 80, clock.getNtpDelay());
        // The offset ((2h + 30) + (2h + 50 − 100)) / 2 = 2h − 10 is added to the return time T1 +
        // 100; the delta of 1 allows for rounding through NTP timestamps.
        assertEquals("the offset is the mean of both legs", T1 + 100 + 2 * HOUR - 10, clock.serverTime, 1);
        // 5100 is the elapsed time at return, so an elapsed time 1000 ms later maps to serverTime
        // + 1000.
        assertEquals("an elapsed time maps to the server's time", clock.serverTime + 1000, clock.getTime(5100 + 1000), 1);
        assertFalse(clock.hasErrors());

        // Round trip 300 − 10 = 290 ms, against 80 for clock.
        NtpClockTime slower = sample(true, T1 + 2 * HOUR + 100, T1 + 2 * HOUR + 110, 300);
        assertSame("the sample with the least round trip wins", clock, Collections.min(List.of(slower, clock), NTPUdpClient.delayComparator));

        assertTrue("without the originate time the sample is an error", sample(false, T1 + 2 * HOUR, T1 + 2 * HOUR, 100).hasErrors());
    }
}
