/*
 * Stand-in for the onboarding backend that pairs a player with an account: the REST calls for
 * pairing data (GET devices/{id}/pairing?playerBrand=evbetia: pairing code, TTL in ms, login URL)
 * and pairing status (GET devices/{id}/pairing/status), and the STOMP-over-WebSocket channel
 * (path /ws) on which the player subscribes to /device/{playerId} and receives status JSON.
 * Served by OkHttp's MockWebServer on 127.0.0.1 (plain HTTP and WS). Every pairing request issues
 * a new code; a pairing moves on only when a test or the start calls selectAccount,
 * selectContent or fail, as a person completing the pairing on the web would.
 */
package com.evbetia.stubs.onboarding;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class OnboardingBackendStandIn {

    public static final String BRAND = "evbetia";
    private static final Pattern PAIRING = Pattern.compile("/devices/([^/]+)/pairing(/status)?");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final MockWebServer server = new MockWebServer();
    private final Map<String, JsonObject> statuses = new ConcurrentHashMap<>();
    private final Map<String, List<String>> codes = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> subscribers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger messageIds = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean webSocketUp = true;
    private volatile long ttlMillis = 10 * 60 * 1000;

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void stop() throws IOException {
        for (WebSocket socket : subscribers.keySet()) socket.close(1001, "going away");
        server.shutdown();
    }

    /** the onboarding server URL to give the player */
    public String restUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** the onboarding WebSocket URL to give the player */
    public String webSocketUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws";
    }

    /** While down, the WebSocket upgrade is refused (503); REST goes on. */
    public void setWebSocketUp(boolean up) {
        webSocketUp = up;
    }

    /** How long a code issued from now on stays valid. */
    public void setTtlMillis(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    /** The codes issued to a device, oldest first. */
    public List<String> codes(String deviceId) {
        return new ArrayList<>(codes.getOrDefault(deviceId, new ArrayList<>()));
    }

    /** "GET path?query" of each REST request, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public boolean isSubscribed(String deviceId) {
        return subscribers.containsValue(deviceId);
    }

    /** A person logged in and chose an account (env may be null): the player waits for content. */
    public void selectAccount(String deviceId, String env) {
        JsonObject properties = new JsonObject();
        if (env != null) properties.addProperty("env", env);
        setStatus(deviceId, "ACCOUNT_SELECTED", properties);
        setStatus(deviceId, "WAITING_FOR_CONTENT_SELECTION", new JsonObject());
    }

    /** A person chose the screen the player is to play. */
    public void selectContent(String deviceId, String screenKey) {
        JsonObject properties = new JsonObject();
        properties.addProperty("screenKey", screenKey);
        setStatus(deviceId, "CONTENT_SELECTED", properties);
    }

    /** The pairing failed, e.g. code "010" (the code expired) or "1001". */
    public void fail(String deviceId, String errorCode, String errorMessage) {
        JsonObject properties = new JsonObject();
        properties.addProperty("errorCode", errorCode);
        properties.addProperty("errorMessage", errorMessage);
        setStatus(deviceId, "ERROR", properties);
    }

    /** Stores the status for REST and sends it to the WebSocket subscribers of the device. */
    private void setStatus(String deviceId, String status, JsonObject properties) {
        JsonObject json = new JsonObject();
        json.addProperty("deviceId", deviceId);
        json.addProperty("status", status);
        json.add("additionalProperties", properties);
        statuses.put(deviceId, json);
        for (Map.Entry<WebSocket, String> subscriber : subscribers.entrySet()) {
            if (subscriber.getValue().equals(deviceId)) {
                subscriber.getKey().send("MESSAGE\ndestination:/device/" + deviceId + "\nsubscription:sub-0\nmessage-id:"
                        + messageIds.incrementAndGet() + "\ncontent-type:application/json\n\n" + json + "\u0000");
            }
        }
    }

    private MockResponse answer(RecordedRequest request) {
        requests.add(request.getMethod() + " " + request.getPath());
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/ws")) {
            return webSocketUp ? new MockResponse().withWebSocketUpgrade(new StompBroker()) : new MockResponse().setResponseCode(503);
        }
        Matcher matcher = PAIRING.matcher(path);
        if (!matcher.matches() || !"GET".equals(request.getMethod())) {
            return json(404, error("not found"));
        }
        String deviceId = matcher.group(1);
        if (matcher.group(2) != null) {
            JsonObject status = statuses.get(deviceId);
            return status != null ? json(200, status) : json(404, error("no pairing for this device"));
        }
        if (!BRAND.equals(request.getRequestUrl().queryParameter("playerBrand"))) {
            return json(400, error("unknown player brand"));
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        codes.computeIfAbsent(deviceId, k -> new CopyOnWriteArrayList<>()).add(code.toString());
        setStatus(deviceId, "WAITING_FOR_LOGIN", new JsonObject());
        JsonObject body = new JsonObject();
        body.addProperty("pinCode", code.toString());
        body.addProperty("loginUrl", restUrl() + "pair?code=" + code);
        body.addProperty("ttl", ttlMillis);
        return json(200, body);
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return body;
    }

    private static MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    /** The broker side of STOMP: CONNECT, SUBSCRIBE to /device/{id}, DISCONNECT. */
    private class StompBroker extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String frame) {
            String[] lines = frame.replace("\u0000", "").split("\n");
            switch (lines[0].trim()) {
                case "CONNECT":
                case "STOMP":
                    socket.send("CONNECTED\nversion:1.1\nheart-beat:0,0\n\n\u0000");
                    break;
                case "SUBSCRIBE":
                    for (String line : lines) {
                        if (line.startsWith("destination:/device/")) {
                            subscribers.put(socket, line.substring("destination:/device/".length()).trim());
                        }
                    }
                    break;
                case "DISCONNECT":
                    subscribers.remove(socket);
                    socket.close(1000, null);
                    break;
                default:
                    socket.send("ERROR\nmessage:unknown command " + lines[0] + "\n\n\u0000");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            subscribers.remove(socket);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            subscribers.remove(socket);
        }
    }
}
