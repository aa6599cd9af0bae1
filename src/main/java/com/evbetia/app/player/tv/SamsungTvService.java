/*
 * Controls a Samsung display over a TCP link on port 1515, opening one socket session per command.
 * Each TvService operation builds its command either as a spaced hex string, which is decoded into
 * bytes, or directly as bytes. Both forms end in the byte-array overload, which reads a reply back
 * only when debug logging is on.
 */
package com.evbetia.app.player.tv;

import com.evbetia.player.model.base.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.Validate;

public class SamsungTvService extends Loggable implements TvService {
    public static final String VENDOR = "Samsung";

    public static final int MAX_RESPONSE_SIZE = 256;
    public static final int PORT = 1515;
    public static final int SOCKET_TIMEOUT = 10000; /* 10 seconds */

    public final String host;

    public SamsungTvService(String host) {
        this.host = host;
    }

    @Override
    public void sendTurnOn() throws IOException {
        sendCommand("AA 11 00 01 01 13"); // -- ON command
    }

    @Override
    public void sendSetHdmi1() throws IOException {
        sendCommand("AA 14 00 01 21 36"); // -- Set source to HDMI1
    }

    @Override
    public void sendSetVolume(int level) throws IOException {
        if (level < 0 || level > 100)
            throw new IllegalArgumentException("incorrect volume level: " + level);

        byte[] cmd = new byte[]{(byte)0xAA, (byte)0x12, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00};

        // The high byte is the level and the low byte is the level plus 19, because level*257 =
        // level*256 + level. For example, level 10 gives 2589 = 0x0A1D, so the bytes are 0x0A and
        // 0x1D.
        int levelBin = 19 + level * 257;
        cmd[4] = (byte)(levelBin >> 8);
        cmd[5] = (byte)(levelBin & 0xFF);

        sendCommand(cmd); // -- Set Volume
    }

    // e.g. AA 14 00 01 21 36
    public final void sendCommand(String command) throws IOException {
        Validate.notEmpty(command);
        // This keeps only digits and uppercase A-F, so lowercase hex letters are dropped too. An
        // odd digit count then fails decoding and is raised as an IOException.
        String hexStr = command.replaceAll("[^0-9^A-F]+", "");

        byte[] bytes;

        try {
            bytes = Hex.decodeHex(hexStr.toCharArray());
        }
        catch (Exception exc) {
            throw new IOException("not a hex command: " + hexStr, exc);
        }

        sendCommand(bytes);
    }

    public final void sendCommand(byte[] command) throws IOException {
        // Each call opens and closes its own connection, and SOCKET_TIMEOUT bounds both the
        // connect and each later read.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, PORT), SOCKET_TIMEOUT);
            socket.setSoTimeout(SOCKET_TIMEOUT);

            socket.getOutputStream().write(command);

            /* log command info if debug is enabled */
            if (isLogDebug()) {
                logDebug("sending command: " + new String(Hex.encodeHex(command)));

                /* log the response as well */
                InputStream in = socket.getInputStream();
                byte[] responseBytes = new byte[MAX_RESPONSE_SIZE];
                // A single read of at most 256 bytes is done here. A result of -1 at end of stream
                // is clamped to 0 below so that copyOf gets a valid length.
                int respLength = in.read(responseBytes);

                logDebug("received response: " + new String(Hex.encodeHex(Arrays.copyOf(responseBytes, Math.max(respLength, 0)))));
            }
        }
    }
}
