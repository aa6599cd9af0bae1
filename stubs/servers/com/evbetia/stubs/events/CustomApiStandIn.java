/*
 * Stand-in for a third-party JSON API that the custom API integration polls: each path answers the
 * JSON object that the test last put there (GET, or POST with any body), 404 otherwise; the
 * headers of the last request are kept.
 */
package com.evbetia.stubs.events;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomApiStandIn extends PlainHttpStandIn {

    private final Map<String, String> answers = new ConcurrentHashMap<>();
    public volatile Headers lastHeaders;

    public void put(String path, String json) {
        answers.put(path, json);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        lastHeaders = exchange.getRequestHeaders();
        String json = answers.get(exchange.getRequestURI().getPath());
        if (json == null) {
            respond(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        } else {
            respond(exchange, 200, "application/json", json);
        }
    }
}
