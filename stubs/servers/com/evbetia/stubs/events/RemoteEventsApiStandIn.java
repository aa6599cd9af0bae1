/*
 * Stand-in for the IoT remote-events API: GET <url>?code=&company_key=&screen_key= with the
 * Api-Key header answers the event registered for the code, as
 * {"data":{"company_key","barcode","event","event_data":{...}}}; a wrong key gets 401, an unknown
 * code 404.
 */
package com.evbetia.stubs.events;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RemoteEventsApiStandIn extends PlainHttpStandIn {

    private final String apiKey;
    private final Map<String, String> events = new HashMap<>();
    private final Map<String, Map<String, ?>> eventData = new HashMap<>();

    public RemoteEventsApiStandIn(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The event (and its data) that a scanned code stands for. */
    public synchronized void register(String code, String event, Map<String, ?> data) {
        events.put(code, event);
        eventData.put(code, data);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Api-Key"))) {
            respond(exchange, 401, "application/json", "{\"error\":\"invalid api key\"}");
            return;
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String code = query.get("code");
        if (!events.containsKey(code)) {
            respond(exchange, 404, "application/json", "{\"error\":\"unknown code\"}");
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("company_key", query.get("company_key"));
        data.addProperty("barcode", code);
        data.addProperty("event", events.get(code));
        data.add("event_data", new Gson().toJsonTree(eventData.get(code)));
        JsonObject body = new JsonObject();
        body.add("data", data);
        respond(exchange, 200, "application/json", body.toString());
    }
}
