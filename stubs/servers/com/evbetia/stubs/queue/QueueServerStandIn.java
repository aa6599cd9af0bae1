/*
 * Stand-in for the queue server that the queue widget polls (the "momento" queue status). It
 * serves HTTPS on 127.0.0.1 (an ephemeral port, the certificate of the content-backend stand-in)
 * and answers GET /momento/queueStatus/queuekey/<queueKey> with the number now served in that
 * queue, as the test sets it: {"current_max_in_serving": n}. An unknown queue is a 404.
 */
package com.evbetia.stubs.queue;

import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


public class QueueServerStandIn {

    static final String PATH = "/momento/queueStatus/queuekey/";

    private final Map<String, Integer> served = new ConcurrentHashMap<>();
    private HttpsServer server;

    public void start() throws Exception {
        server = ContentBackendStandIn.httpsServer();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** "https://127.0.0.1:port", the value of the player's queue server setting */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the number now served in the queue of this key. */
    public void serve(String queueKey, int number) {
        served.put(queueKey, number);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Integer number = path.startsWith(PATH) ? served.get(path.substring(PATH.length())) : null;
        byte[] body = (number == null ? "no such queue" : "{\"current_max_in_serving\":" + number + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", number == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(number == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
