/*
 * Stand-in for the device backend (DevicesService/api/player/device) of Device 360: it serves
 * HTTPS on 127.0.0.1 (an ephemeral port, the certificate of the content-backend stand-in) and
 * keeps a record per registered device, computed from what the player sends (register, update,
 * status, login, playOnDevice, actionResult) and what a test assigns (a screen, a name, pending
 * management actions). The wire format is the one of model/retrofit/Api.kt.
 */
package com.evbetia.stubs.devices;

import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DevicesServiceStandIn {

    static final String PATH = "/DevicesService/api/player/device";

    /** What the backend knows of one device. */
    public static class Device {
        public final String id;
        public volatile JsonObject info;
        public volatile String name;
        public volatile String accountKey;
        public volatile String screenKey;
        public volatile String screenName;
        /** the screen key of the last playOnDevice; "null" when the player stopped */
        public volatile String playing;
        public volatile long refreshIntervalMs = 1000;
        public volatile long statusIntervalMs = 1000;
        public final List<JsonObject> statuses = new CopyOnWriteArrayList<>();
        /** pending management actions: id to action name, until a result comes back */
        public final Map<String, String> pendingActions = new ConcurrentHashMap<>();
        /** results by action id: "action=result" */
        public final Map<String, String> actionResults = new ConcurrentHashMap<>();

        Device(String id) {
            this.id = id;
        }
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private HttpsServer server;
    private ExecutorService executor;

    public synchronized void start() throws Exception {
        server = ContentBackendStandIn.httpsServer();
        server.createContext(PATH, this::handle);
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

    /** "https://127.0.0.1:port/", the devices URL to give the player (signage.backend.devices.ssl) */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Map<String, Device> devices() {
        return devices;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Device device = devices.get(String.valueOf(query.get("deviceId")));
            switch (endpoint) {
                case "/register":
                case "/update": {
                    JsonObject info = JsonParser.parseString(body).getAsJsonObject();
                    JsonElement id = info.get("deviceId");
                    device = endpoint.equals("/update") && id != null && !id.isJsonNull() ? devices.get(id.getAsString()) : null;
                    if (device == null) {
                        device = new Device("D" + nextId.getAndIncrement());
                        devices.put(device.id, device);
                    }
                    device.info = info;
                    // a new record starts with the screen the player says it plays
                    JsonElement screen = info.get("screen");
                    if (device.screenKey == null && screen != null && screen.isJsonObject() && screen.getAsJsonObject().has("key")) {
                        device.screenKey = screen.getAsJsonObject().get("key").getAsString();
                    }
                    JsonElement name = info.get("playerName");
                    if (device.name == null && name != null && !name.isJsonNull()) device.name = name.getAsString();
                    respond(exchange, 200, deviceInfo(device));
                    break;
                }
                case "/status": {
                    JsonObject status = JsonParser.parseString(body).getAsJsonObject();
                    JsonElement id = status.get("deviceId");
                    device = id != null && !id.isJsonNull() ? devices.get(id.getAsString()) : null;
                    if (device == null) {
                        respond(exchange, 404, null);
                    } else {
                        device.statuses.add(status);
                        respond(exchange, 200, null);
                    }
                    break;
                }
                case "/login":
                    if (device == null) {
                        respond(exchange, 404, null);
                    } else {
                        device.accountKey = query.get("accountKey");
                        respond(exchange, 200, null);
                    }
                    break;
                case "/playOnDevice":
                    if (device == null) {
                        respond(exchange, 404, null);
                    } else {
                        device.playing = query.get("screenKey");
                        device.screenKey = "null".equals(device.playing) ? null : device.playing;
                        respond(exchange, 200, deviceInfo(device));
                    }
                    break;
                case "/actionResult": {
                    String actionId = query.get("actionId");
                    if (device == null || actionId == null || device.pendingActions.remove(actionId) == null) {
                        respond(exchange, 404, null);
                    } else {
                        device.actionResults.put(actionId, query.get("action") + "=" + query.get("result"));
                        JsonObject answer = new JsonObject();
                        answer.addProperty("actionId", actionId);
                        respond(exchange, 200, answer);
                    }
                    break;
                }
                case "": {
                    // an unknown device is answered without name and enabled flag: the player registers again
                    JsonObject answer = new JsonObject();
                    if (device != null) {
                        answer.addProperty("screenKey", device.screenKey);
                        answer.addProperty("screenName", device.screenName);
                        answer.addProperty("deviceName", device.name);
                        answer.addProperty("deviceRefreshInterval", device.refreshIntervalMs);
                        answer.addProperty("statusUpdateInterval", device.statusIntervalMs);
                        answer.addProperty("enabled", true);
                        JsonArray actions = new JsonArray();
                        for (Map.Entry<String, String> action : device.pendingActions.entrySet()) {
                            JsonObject pending = new JsonObject();
                            pending.addProperty("id", action.getKey());
                            pending.addProperty("action", action.getValue());
                            actions.add(pending);
                        }
                        answer.add("pendingActions", actions);
                    }
                    respond(exchange, 200, answer);
                    break;
                }
                default:
                    respond(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            respond(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private static JsonObject deviceInfo(Device device) {
        JsonObject json = device.info != null ? device.info.deepCopy() : new JsonObject();
        json.addProperty("id", device.id);
        json.addProperty("name", device.name);
        json.addProperty("accountKey", device.accountKey);
        json.addProperty("screen", device.screenKey);
        return json;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
