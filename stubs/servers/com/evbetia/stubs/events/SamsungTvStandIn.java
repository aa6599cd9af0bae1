/*
 * Stand-in for a Samsung display's MDC (Multiple Display Control) port: TCP on 127.0.0.1:1515.
 * Each frame is 0xAA, command, display id, data length, data, checksum (the byte sum after 0xAA);
 * a set command (power 0x11, volume 0x12, input source 0x14) changes the display's state and is
 * answered with an ACK frame (0xAA 0xFF id 3 'A' command value checksum), a query (no data) with
 * the current value, a bad checksum or an unknown command with a NAK ('N').
 */
package com.evbetia.stubs.events;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SamsungTvStandIn {

    public static final int POWER = 0x11, VOLUME = 0x12, INPUT_SOURCE = 0x14;

    /** command -> current value; the display starts off, on TV input, at volume 10 */
    public final Map<Integer, Integer> state = new ConcurrentHashMap<>(Map.of(POWER, 0, VOLUME, 10, INPUT_SOURCE, 0x16));
    /** frames that came with a wrong checksum */
    public final List<String> rejected = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public SamsungTvStandIn start(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "mdc-tv");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    int header = in.read();
                    if (header < 0) break;
                    if (header != 0xAA) continue;
                    int command = in.readUnsignedByte();
                    int id = in.readUnsignedByte();
                    byte[] data = new byte[in.readUnsignedByte()];
                    in.readFully(data);
                    int checksum = in.readUnsignedByte();
                    out.write(answer(command, id, data, checksum));
                    out.flush();
                }
            } catch (IOException e) {
                // the player closed the connection, or the stand-in stopped
            }
        }
    }

    byte[] answer(int command, int id, byte[] data, int checksum) {
        int sum = command + id + data.length;
        for (byte b : data) sum += b & 0xFF;
        if ((sum & 0xFF) != checksum || !state.containsKey(command) || data.length > 1) {
            if ((sum & 0xFF) != checksum) rejected.add(Integer.toHexString(command));
            return frame(id, 'N', command, 0);
        }
        if (data.length == 1) state.put(command, data[0] & 0xFF);
        return frame(id, 'A', command, state.get(command));
    }

    private static byte[] frame(int id, char ackNak, int command, int value) {
        byte[] frame = {(byte) 0xAA, (byte) 0xFF, (byte) id, 3, (byte) ackNak, (byte) command, (byte) value, 0};
        int sum = 0;
        for (int i = 1; i < 7; i++) sum += frame[i] & 0xFF;
        frame[7] = (byte) sum;
        return frame;
    }
}
