/*
 * Stand-in for an NTP time server: UDP on 127.0.0.1 at an ephemeral port. It answers each client
 * packet (mode 3) as a stratum-1 server (mode 4) whose clock runs the given offset ahead of this
 * machine's, with the client's transmit time as the originate time.
 */
package com.evbetia.stubs.events;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.commons.net.ntp.TimeStamp;

public class NtpServerStandIn {

    /** how far the server's clock is ahead of this machine's, in ms */
    public volatile long offsetMs;
    public volatile int answered;
    private DatagramSocket socket;

    public NtpServerStandIn start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "ntp-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        socket.close();
    }

    /** "127.0.0.1:port", the value of the clock-server setting */
    public String hostPort() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + offsetMs;
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) continue;
                ByteBuffer answer = ByteBuffer.allocate(48);
                answer.put((byte) ((buffer[0] & 0x38) | 4)); // leap 0, the client's version, mode 4
                answer.put((byte) 1).put((byte) 4).put((byte) -20); // stratum 1, poll, precision
                answer.putInt(0).putInt(0).put("LOCL".getBytes()); // root delay, dispersion, reference id
                // The reference time here is the receive time itself, unlike a real NTP server,
                // whose reference time is when its clock was last set or corrected and so lies
                // before the receive time.
                answer.putLong(TimeStamp.getNtpTime(received).ntpValue()); // reference time
                answer.put(buffer, 40, 8); // originate = the client's transmit time
                answer.putLong(TimeStamp.getNtpTime(received).ntpValue());
                answer.putLong(TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs).ntpValue());
                socket.send(new DatagramPacket(answer.array(), 48, request.getSocketAddress()));
                answered++;
            } catch (IOException e) {
                // closed
            }
        }
    }
}
