/*
 * Queries an NTP server over UDP and picks the best of several replies. getTime performs one
 * request and response on the lazily opened socket and wraps the result in an NtpClockTime.
 * fetchTime repeats that with pauses between attempts. It drops replies whose comments flag
 * errors, drops warning replies when a clean one remains, and returns the reply with the smallest
 * network delay. Fewer than three non-error replies make fetchTime throw an IOException.
 */
package com.evbetia.player.util.ntp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.platform.Platform;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.DatagramSocketClient;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public final class NTPUdpClient extends DatagramSocketClient
{

    public static final Comparator<NtpClockTime> delayComparator = new Comparator<NtpClockTime>()
    {
        @Override
        public int compare(NtpClockTime o1, NtpClockTime o2)
        {
            // Comparing by sign, instead of returning the long difference cast to int, avoids
            // overflow and truncation on large delays.
            long dif = o1.getNtpDelay() - o2.getNtpDelay();
            return dif < 0 ? -1 : dif > 0 ? 1 : 0;
        }
    };

    public final boolean isTrace;

    public NTPUdpClient(boolean isTrace)
    {
        this.isTrace = isTrace;
    }

    public NtpClockTime getTime(InetAddress host, int port) throws IOException
    {
        // Opening lazily lets one client reuse its socket across the repeated calls that fetchTime
        // makes.
        if (!this.isOpen())
            this.open();

        NtpV3Packet message = new NtpV3Impl();
        message.setMode(NtpV3Packet.MODE_CLIENT);
        message.setVersion(NtpV3Packet.VERSION_3);

        DatagramPacket sendPacket = message.getDatagramPacket();
        sendPacket.setAddress(host);
        sendPacket.setPort(port);

        NtpV3Packet recMessage = new NtpV3Impl();
        DatagramPacket receivePacket = recMessage.getDatagramPacket();

        long startPlatform = System.currentTimeMillis();
        long startElapsed = Platform.INSTANCE.elapsedRealtime();
        TimeStamp start = TimeStamp.getNtpTime(startPlatform);
        // The server echoes this transmit time as the reply's originate timestamp, which TimeInfo
        // combines with the server's timestamps to compute offset and delay.
        message.setTransmitTime(start);

        // common receive/send
        _socket_.send(sendPacket);
        // Blocks until a datagram arrives, or throws SocketTimeoutException if the socket has a
        // timeout that expires.
        _socket_.receive(receivePacket);

        long elapsedNow = Platform.INSTANCE.elapsedRealtime();
        // The return time is the send time plus the elapsed-clock difference, not a second
        // wall-clock read: start 1,000,000 with elapsed readings 5,000 then 5,040 gives 1,000,040.
        long platformReturn = startPlatform + elapsedNow - startElapsed;

        // true makes TimeInfo compute offset and delay right away.
        TimeInfo info = new TimeInfo(recMessage, platformReturn, true);

        return new NtpClockTime(info, startPlatform, platformReturn, startElapsed, elapsedNow);
    }

    public NtpClockTime fetchTime(InetAddress host, int port) throws InterruptedException, IOException
    {
        // Defaults are six attempts, 200 ms apart.
        return fetchTime(host, port, 6, 200);
    }

    public NtpClockTime fetchTime(InetAddress host, int port, int maxIterations, long iterationDelayMs)
            throws InterruptedException, IOException
    {
        ILogger log = AppContext.logger();

        List<NtpClockTime> receivedClockInfos = new ArrayList<>();

        // fetch up to maxIterations times
        for (int count = 0; count < maxIterations && !Thread.currentThread().isInterrupted(); count++)
        {
            try
            {
                // A receive timeout (SocketTimeoutException) is an InterruptedIOException. It is
                // caught first so that it is logged and retried rather than ending all attempts.
                receivedClockInfos.add(getTime(host, port));
            }
            catch (SocketTimeoutException ex)
            {
                // lost reply, try next iteration
                log.error(this, "[NTP fetchTime] timeout fetching ntp time " + ex.getMessage());
            }
            catch (InterruptedIOException ex)
            {
                // rethrow as interruption
                throw new InterruptedException(ex.getMessage());
            }
            catch (Throwable ex)
            {
                // suppress any other errors
                log.error(this, "[NTP fetchTime] error fetching ntp time " + ex.getMessage());
            }

            // This pause also runs after the final attempt. It throws InterruptedException if the
            // thread is interrupted during the pause, which ends the fetch.
            Thread.sleep(iterationDelayMs);

        }

        // filter failed or not enough results
        List<NtpClockTime> filteredClockInfos = new ArrayList<>();
        // Counts only non-error replies that have warnings, so filteredClockInfos.size() -
        // warnCount is the number of clean replies.
        int warnCount = 0;
        for (NtpClockTime info : receivedClockInfos)
        {
            if (info.hasErrors)
            {
                log.warn(this, "[NTP fetchTime] discarding failed ntp iteration,  " + info.comments);
            }
            else
            {
                filteredClockInfos.add(info);
                if (info.hasWarnings)
                {
                    warnCount++;
                    log.warn(this, "[NTP fetchTime] ntp iteration has warnings:  " + info.comments);
                }
            }
        }

        // check that have enough results for statistics
        if (filteredClockInfos.size() < 3)
            throw new IOException("[NTP fetchTime] no enough sucesfull NTP reponses (" + filteredClockInfos.size() + ')');
        else if (filteredClockInfos.size() < maxIterations)
            log.warn(this, "[NTP fetchTime] some ntp iterations have failed, tried " + maxIterations + " got valid " + filteredClockInfos.size());


        // discard results with warnings if possible
        if (warnCount > 0)
        {
            // Warning replies are removed only if a clean reply survives: six replies with one
            // error and two warnings leave five, and removing the two leaves three.
            if (filteredClockInfos.size() - warnCount >= 1)
            {
                log.warn(this, "[NTP fetchTime] discarding " + warnCount + " ntp iteration(s) with warnings");
                // Iterating receivedClockInfos while removing from filteredClockInfos avoids a
                // ConcurrentModificationException. remove matches by equals, which NtpClockTime
                // does not override, so entries are matched by identity.
                for (NtpClockTime info : receivedClockInfos)
                {
                    if (!info.hasErrors && info.hasWarnings)
                        filteredClockInfos.remove(info);
                }
            }
            else
            {
                log.warn(this, "[NTP fetchTime] all results have warnings (" + warnCount + "), can't filter out");
            }
        }

        // sort to retrieve best result based on least network delay
        Collections.sort(filteredClockInfos, delayComparator);

        // After sorting, index 0 holds the reply with the smallest delay according to getNtpDelay.
        return !filteredClockInfos.isEmpty() ? filteredClockInfos.get(0) : null;
    }
}
