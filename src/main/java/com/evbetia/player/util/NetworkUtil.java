/*
 * Looks up the device's own network identity and a host name for an address, returning a fallback
 * value instead of throwing. The first lookup gives the first usable IPv4 address together with
 * its interface's MAC. The second gives a reverse-lookup host name. Both are reached through one
 * instance created when the class loads.
 */
package com.evbetia.player.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Local network address lookups.
 */
public class NetworkUtil {

    private static final NetworkUtil INSTANCE = new NetworkUtil();

    public static NetworkUtil instance() {
        return INSTANCE;
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback (first), and that
     * interface's MAC address as "aa:bb:cc:dd:ee:ff" (second). Either is "" when not found.
     */
    public Pair<String, String> getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped, and the search returns at the first
                // IPv4 match, so interface enumeration order decides the result.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return Pair.create(address.getHostAddress(), formatMac(ni.getHardwareAddress()));
                    }
                }
            }
        } catch (Exception e) {
            // no address
        }
        // Reached when no address matched or when any exception stopped the search; both cases
        // give two empty strings.
        return Pair.create("", "");
    }

    /**
     * The host name of the address by a reverse lookup; the address itself when there is none.
     */
    public String getHostName(String ip) {
        try {
            return InetAddress.getByName(ip).getHostName();
        } catch (Exception e) {
            // Any lookup failure hands back the input unchanged.
            return ip;
        }
    }

    private static String formatMac(byte[] mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // %02x writes each byte as two lowercase hex digits, and a negative byte such as -1 as
            // "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
