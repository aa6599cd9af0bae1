/*
 * Stand-in for the report collector that the player sends its play/event reports
 * (PUT report/submit/media) and its monitor info and status (PUT monitor/submit/info, /status) to.
 * It serves HTTPS on 127.0.0.1 (an ephemeral port, the certificate of stubs/servers/standin-key.p12),
 * unpacks the gzip bodies and keeps their rows; a status request is answered 409 (the collector
 * wants the full player info) when a test asks for it, and every request with 500 while a test
 * makes it fail.
 */
package com.evbetia.stubs.reports;

import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class ReportCollectorStandIn {

    /** A request as it arrived: its path, query and the rows of its unpacked body. */
    public static class Upload {
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final List<String> rows;
        public final int status;

        Upload(String path, String rawQuery, List<String> rows, int status) {
            this.path = path;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            this.rows = rows;
            this.status = status;
        }

        @Override
        public String toString() {
            return path + " " + query + " -> " + status + " " + rows;
        }
    }

    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private volatile boolean askForInfo;
    private volatile boolean failing;
    private HttpsServer server;
    private ExecutorService executor;

    public synchronized void start() throws Exception {
        server = ContentBackendStandIn.httpsServer();
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** "https://127.0.0.1:port/", the collector URL to give the player */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The next status request is answered 409: the player must send its full info again. */
    public void askForInfo() {
        askForInfo = true;
    }

    /** While on, every request is answered 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The requests whose path ends with the given one, e.g. "report/submit/media". */
    public List<Upload> uploads(String path) {
        List<Upload> found = new ArrayList<>();
        for (Upload upload : uploads) {
            if (upload.path.endsWith(path)) found.add(upload);
        }
        return found;
    }

    /** The rows of every accepted upload to the path. */
    public List<String> rows(String path) {
        List<String> rows = new ArrayList<>();
        for (Upload upload : uploads(path)) {
            if (upload.status == 200) rows.addAll(upload.rows);
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            List<String> rows = new ArrayList<>();
            if (body.length > 0) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    for (String row : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                        if (!row.isEmpty()) rows.add(row);
                    }
                }
            }
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            if (failing) {
                status = 500;
            } else if (!"PUT".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (path.endsWith("monitor/submit/status") && askForInfo) {
                askForInfo = false;
                status = 409;
            } else if (!Arrays.asList("report/submit/media", "monitor/submit/info", "monitor/submit/status")
                    .contains(path.substring(1))) {
                status = 404;
            }
            uploads.add(new Upload(path, exchange.getRequestURI().getRawQuery(), rows, status));
            exchange.sendResponseHeaders(status, -1);
        } finally {
            exchange.close();
        }
    }
}
