/*
 * A small CONNECT proxy on 127.0.0.1 for the stand-ins of servers whose host the code fixes (S3,
 * the Sony AITRIOS token URL). While it runs, the JVM's https.proxyHost/https.proxyPort point at
 * it, so HttpsURLConnection and OkHttp send their HTTPS calls through it; it tunnels the hosts the
 * stand-in accepts to the stand-in's HTTPS port and refuses every other one.
 */
package com.evbetia.stubs.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

public class ConnectProxy {

    private final Predicate<String> hosts;
    private final int targetPort;
    private final ExecutorService executor;
    private final Set<Socket> tunnels = ConcurrentHashMap.newKeySet();
    private ServerSocket proxy;
    private String previousProxyHost;
    private String previousProxyPort;

    /** Tunnels CONNECT requests for the host names {@code hosts} accepts to 127.0.0.1:{@code targetPort}. */
    public ConnectProxy(Predicate<String> hosts, int targetPort, ExecutorService executor) {
        this.hosts = hosts;
        this.targetPort = targetPort;
        this.executor = executor;
    }

    public void start() throws IOException {
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::acceptTunnels);
        previousProxyHost = System.getProperty("https.proxyHost");
        previousProxyPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
    }

    public void stop() {
        restore("https.proxyHost", previousProxyHost);
        restore("https.proxyPort", previousProxyPort);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : tunnels) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void restore(String name, String value) {
        if (value == null) System.clearProperty(name);
        else System.setProperty(name, value);
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** CONNECT host:port: an accepted host goes to the stand-in, anything else is refused. */
    private void tunnel(Socket client) {
        tunnels.add(client);
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int ch = in.read();
                if (ch < 0) return;
                head.append((char) ch);
            }
            String[] request = head.toString().split(" ");
            OutputStream out = c.getOutputStream();
            // Anything other than CONNECT, including a plain HTTP request sent to the proxy, gets
            // 403 Forbidden, whereas a full HTTP proxy would also forward ordinary requests.
            if (!"CONNECT".equals(request[0]) || !hosts.test(request[1].split(":")[0])) {
                out.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
                tunnels.add(target);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                executor.execute(() -> pipe(target, c));
                pipe(c, target);
            }
        } catch (IOException ignored) {
        } finally {
            tunnels.remove(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
