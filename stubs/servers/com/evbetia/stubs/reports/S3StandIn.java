/*
 * Stand-in for Amazon S3, where the player puts its impression reports (the AWS Android SDK's
 * PutObject). The SDK names the fixed host <bucket>.s3.amazonaws.com, so the stand-in routes it
 * through the JVM's network settings while it runs: a ConnectProxy (https.proxyHost/https.proxyPort)
 * tunnels *.amazonaws.com to the stand-in's HTTPS port, and
 * the default hostname verifier accepts those names for the stand-in's own certificate
 * (stubs/servers/standin-key.p12). It stores each object it is sent (aws-chunked bodies unpacked)
 * and answers with its MD5 as the ETag, as S3 does. Credentials and signatures are not checked.
 */
package com.evbetia.stubs.reports;

import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.net.ConnectProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class S3StandIn {

    /** "bucket/key" -> content */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private HttpsServer server;
    private ConnectProxy proxy;
    private ExecutorService executor;
    private HostnameVerifier previousVerifier;

    public synchronized void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ContentBackendStandIn.KEY_STORE)) {
            keyStore.load(in, ContentBackendStandIn.PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, ContentBackendStandIn.PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Certificate own = keyStore.getCertificate(keyStore.aliases().nextElement());

        executor = Executors.newCachedThreadPool();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();

        proxy = new ConnectProxy(host -> host.endsWith(".amazonaws.com"), server.getAddress().getPort(), executor);
        proxy.start();
        previousVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HostnameVerifier previous = previousVerifier;
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                if (host.endsWith(".amazonaws.com") && own.equals(session.getPeerCertificates()[0])) return true;
            } catch (IOException e) {
                return false;
            }
            return previous.verify(host, session);
        });
    }

    public synchronized void stop() {
        if (server == null) return;
        proxy.stop();
        HttpsURLConnection.setDefaultHostnameVerifier(previousVerifier);
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The objects stored so far, by "bucket/key". */
    public Map<String, byte[]> objects() {
        return objects;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (sha != null && sha.startsWith("STREAMING-")) body = unchunk(body);
            if (!"PUT".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // virtual-hosted style: the bucket is the first label of the host name
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            // Only virtual-hosted names work here. A path-style host such as s3.amazonaws.com has
            // no ".s3" after a bucket label, so indexOf gives -1, substring throws and the request
            // gets a bare 500, whereas S3 accepts path-style requests.
            String bucket = host.substring(0, host.indexOf(".s3"));
            objects.put(bucket + path, body);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02x", b));
            exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            exchange.sendResponseHeaders(200, -1);
        } catch (Exception e) {
            // Any failure gives a bare 500 with no body, where S3 answers errors with an XML error
            // document.
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** aws-chunked: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" ... up to a chunk of size 0. */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (body[lineEnd] != '\r') lineEnd++;
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) break;
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }
}
