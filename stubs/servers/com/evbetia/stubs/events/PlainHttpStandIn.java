/*
 * Base of the small plain-HTTP stand-ins for the devices and services that the player's event
 * integrations poll (cameras, event transmitters, IoT and pricer APIs), the ad servers and the
 * feed servers: an HTTP server on 127.0.0.1
 * at an ephemeral port that records the requests it got and lets each stand-in compute its answer.
 */
package com.evbetia.stubs.events;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PlainHttpStandIn {

    /** "METHOD path?query" of each request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public PlainHttpStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                respond(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** "127.0.0.1:port", the value of an IP setting */
    public String hostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port/path" */
    public String url(String path) {
        return "http://" + hostPort() + "/" + path;
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    protected static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        respond(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
