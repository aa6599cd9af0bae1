/*
 * Stand-in for the Sony AITRIOS cloud that SonyCameraController calls, over HTTPS with the
 * certificate of stubs/servers/standin-key.p12 (which also names auth.aitrios.sony-semicon.com):
 * - the token endpoint POST /oauth2/default/v1/token at the host the code fixes, reached through a
 *   ConnectProxy while the stand-in runs: grant_type=client_credentials with the client id and
 *   secret it was given in HTTP Basic gets {"access_token"}, anything else 401;
 * - the console at consoleBase() (the sonyConsoleBase setting), each call with that bearer token or
 *   401: GET devices/{id} lists the device's modules ($system and the edge app, enabled), GET and
 *   PATCH devices/{id}/modules/{module}/property read and replace the module's configuration.
 * It records each call as "METHOD path Authorization".
 */
package com.evbetia.stubs.events;

import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.net.ConnectProxy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


public class SonyAitriosStandIn {

    public static final String AUTH_HOST = "auth.aitrios.sony-semicon.com";
    public static final String MODULE_ID = "edge-app-1";

    /** "METHOD path Authorization" of each request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final String token = UUID.randomUUID().toString();
    private final String basic;
    private final String deviceId;
    private JsonObject configuration = new JsonObject();
    private HttpsServer server;
    private ConnectProxy proxy;
    private ExecutorService executor;

    public SonyAitriosStandIn(String clientId, String clientSecret, String deviceId) {
        this.basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        this.deviceId = deviceId;
    }

    public synchronized SonyAitriosStandIn start() throws Exception {
        executor = Executors.newCachedThreadPool();
        server = ContentBackendStandIn.httpsServer();
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + auth);
            try {
                handle(exchange, auth);
            } catch (RuntimeException e) {
                PlainHttpStandIn.respond(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
        proxy = new ConnectProxy(AUTH_HOST::equals, server.getAddress().getPort(), executor);
        proxy.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        proxy.stop();
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The value of the sonyConsoleBase setting. */
    public String consoleBase() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/api/v2";
    }

    /** The module's configuration as the last PATCH left it. */
    public synchronized JsonObject configuration() {
        return configuration;
    }

    private synchronized void handle(HttpExchange exchange, String auth) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/oauth2/default/v1/token") && exchange.getRequestHeaders().getFirst("Host").startsWith(AUTH_HOST)) {
            if (!"POST".equals(method) || !basic.equals(auth) || !body.contains("grant_type=client_credentials")) {
                PlainHttpStandIn.respond(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
                return;
            }
            PlainHttpStandIn.respond(exchange, 200, "application/json",
                    "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + token + "\",\"scope\":\"system\"}");
            return;
        }
        if (!("Bearer " + token).equals(auth)) {
            PlainHttpStandIn.respond(exchange, 401, "application/json", "{\"message\":\"unauthorized\"}");
        } else if (path.equals("/api/v2/devices/" + deviceId) && "GET".equals(method)) {
            PlainHttpStandIn.respond(exchange, 200, "application/json", "{\"device_id\":\"" + deviceId + "\",\"modules\":["
                    + "{\"module_id\":\"$system\",\"property\":{\"state\":true}},"
                    + "{\"module_id\":\"" + MODULE_ID + "\",\"property\":{\"state\":true}}]}");
        } else if (path.equals("/api/v2/devices/" + deviceId + "/modules/" + MODULE_ID + "/property")) {
            if ("PATCH".equals(method)) {
                configuration = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("configuration");
                PlainHttpStandIn.respond(exchange, 200, "application/json", "{\"result\":\"SUCCESS\"}");
            } else {
                JsonObject property = new JsonObject();
                property.add("configuration", configuration);
                PlainHttpStandIn.respond(exchange, 200, "application/json", property.toString());
            }
        } else {
            PlainHttpStandIn.respond(exchange, 404, "application/json", "{\"message\":\"not found\"}");
        }
    }
}
