/*
 * Stand-in for the content backend (PlayerBackend) that the player loads its screens from. It
 * serves HTTPS on 127.0.0.1 (an ephemeral port, the self-signed certificate of
 * stubs/servers/standin-key.p12) and computes every answer from what a test or the start class
 * hands it: screen definitions, media files, composite content, player configurations and
 * property-store values. Each change moves the Last-Modified of what it touches, and
 * If-Modified-Since is answered with 304 while nothing changed.
 * It also stands in for the app server (Server/user/sslLogin, Server/screen/screens) on a second
 * HTTPS listener (appServerUrl()): login checks the users given to putUser and sets the session
 * cookie (also through SSO: authUrl and ssoAuth), and the screen list holds the screens. Its "/"
 * gives the server time in the Date header, appServerClockOffsetMs ahead of this machine's clock.
 */
package com.evbetia.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentBackendStandIn {

    public static final String KEY_STORE = "stubs/servers/standin-key.p12";
    public static final String PASSWORD = "standin";

    /** An HTTPS server on 127.0.0.1 at an ephemeral port, with the certificate of KEY_STORE; not started. */
    public static HttpsServer httpsServer() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        return server;
    }

    public static SSLContext ssl() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static final String JSON = "application/json; charset=utf-8";
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;
    static final Gson GSON = new Gson();

    /** A screen as the backend stores it: playlists of items, and the player configuration it uses. */
    public static class Screen {
        public final String key;
        public String name;
        public String company;
        public String confKey;
        public final List<Playlist> playlists = new ArrayList<>();

        public Screen(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public Playlist playlist(String playlistKey) {
            Playlist playlist = new Playlist(playlistKey);
            playlists.add(playlist);
            return playlist;
        }
    }

    public static class Playlist {
        public final String key;
        public final List<Item> items = new ArrayList<>();
        public final List<Schedule> schedules = new ArrayList<>();

        public Playlist(String key) {
            this.key = key;
        }

        /** The creative key names the media file or composite content; its extension is the item's kind. */
        public Item item(String creativeKey, int durationSeconds) {
            Item item = new Item(creativeKey, durationSeconds);
            items.add(item);
            return item;
        }
    }

    public static class Item {
        public final String creativeKey;
        public int duration;
        public String orderKey;
        public String label;
        public String type;
        /** "name=value,name=value", e.g. soundVolume=50 */
        public String creativeProperties;
        public int slidePriority;
        public boolean playOnlyOnEvent;
        public boolean ignoreEventsWhilePlaying;
        public boolean collectStatistics;
        /** the item's config as JSON, e.g. {"popupConfig":{...}} for a popup item */
        public String config;
        public final List<String> eventTypes = new ArrayList<>();
        public final List<Schedule> schedules = new ArrayList<>();

        public Item(String creativeKey, int duration) {
            this.creativeKey = creativeKey;
            this.duration = duration;
        }
    }

    /** One schedule of a schedulingConfig: its dates, hours and weekdays must all match. */
    public static class Schedule {
        final JsonObject json = new JsonObject();

        /** "yyyy-MM-dd HH:mm:ss" bounds */
        public Schedule dates(String from, String to, boolean yearlyRecurring) {
            JsonObject range = new JsonObject();
            range.addProperty("from", from);
            range.addProperty("to", to);
            range.addProperty("isYearlyRecurring", yearlyRecurring);
            list("dates").add(range);
            return this;
        }

        /** seconds of the day */
        public Schedule hours(int from, int to) {
            JsonObject range = new JsonObject();
            range.addProperty("from", from);
            range.addProperty("to", to);
            list("hoursOfDay").add(range);
            return this;
        }

        /** bit mask of weekdays */
        public Schedule days(int daysOfWeek) {
            json.addProperty("daysOfWeek", daysOfWeek);
            return this;
        }

        public Schedule timing(boolean forceStartTime, boolean forceDuration) {
            JsonObject options = new JsonObject();
            options.addProperty("forceStartTime", forceStartTime);
            options.addProperty("forceDuration", forceDuration);
            json.add("timingOptions", options);
            return this;
        }

        private JsonArray list(String name) {
            if (!json.has(name)) json.add(name, new JsonArray());
            return json.getAsJsonArray(name);
        }
    }

    /** A request as it arrived, with the status it was answered with. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Headers headers = new Headers();
        public volatile int status;

        Request(HttpExchange exchange) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers.putAll(exchange.getRequestHeaders());
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " -> " + status;
        }
    }

    static class Stamped<T> {
        final T value;
        final long modified;

        Stamped(T value, long modified) {
            this.value = value;
            this.modified = modified;
        }
    }

    static class Media {
        final byte[] data;
        final String contentType;

        Media(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    private final Map<String, Stamped<JsonObject>> screens = new ConcurrentHashMap<>();
    private final Map<String, Stamped<Media>> media = new ConcurrentHashMap<>();
    private final Map<String, Stamped<JsonObject>> composites = new ConcurrentHashMap<>();
    private final Map<String, Stamped<JsonObject>> confs = new ConcurrentHashMap<>();
    private final Map<String, Stamped<JsonElement>> properties = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private long lastStamp;
    private HttpsServer server;
    private ExecutorService executor;

    public synchronized void start() throws Exception {
        server = httpsServer();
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
        stopAppServer();
    }

    /** "https://127.0.0.1:port/", the content URL to give the player */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds or changes a screen; a changed screen gets a later Last-Modified. */
    public void putScreen(Screen screen) {
        JsonObject json = new JsonObject();
        json.addProperty("screenKey", screen.key);
        addIfSet(json, "name", screen.name);
        addIfSet(json, "company", screen.company);
        addIfSet(json, "confKey", screen.confKey);
        JsonArray playlists = new JsonArray();
        for (Playlist playlist : screen.playlists) {
            JsonObject pl = new JsonObject();
            pl.addProperty("playlistKey", playlist.key);
            JsonArray items = new JsonArray();
            int order = 0;
            for (Item item : playlist.items) {
                order++;
                JsonObject it = new JsonObject();
                it.addProperty("creativeKey", item.creativeKey);
                it.addProperty("orderKey", item.orderKey != null ? item.orderKey : Integer.toString(order));
                addIfSet(it, "creativeLabel", item.label);
                addIfSet(it, "type", item.type);
                it.addProperty("duration", item.duration);
                it.addProperty("slidePriority", item.slidePriority);
                addIfSet(it, "creativeProperties", item.creativeProperties);
                it.add("eventTypesList", GSON.toJsonTree(item.eventTypes));
                it.addProperty("playOnlyOnEvent", item.playOnlyOnEvent);
                it.addProperty("ignoreEventsWhilePlaying", item.ignoreEventsWhilePlaying);
                it.addProperty("collectStatistics", item.collectStatistics);
                if (item.config != null) it.add("config", JsonParser.parseString(item.config));
                addScheduling(it, item.schedules);
                items.add(it);
            }
            pl.add("playlistItems", items);
            addScheduling(pl, playlist.schedules);
            playlists.add(pl);
        }
        json.add("playlists", playlists);
        screens.put(screen.key, new Stamped<>(json, nextStamp()));
    }

    public void removeScreen(String screenKey) {
        screens.remove(screenKey);
    }

    /** A media file served under creative/get/<key>, e.g. "photo.png" with "image/png". */
    public void putMedia(String key, byte[] data, String contentType) {
        media.put(key, new Stamped<>(new Media(data.clone(), contentType), nextStamp()));
    }

    /**
     * Composite content served under creative/getcontent/<key> (key ending ".cnt"): the widget tree
     * as JSON text (a root widget with its children) and the media it refers to.
     */
    public void putComposite(String key, int durationSeconds, String widgetTreeJson, String... mediaReferences) {
        long stamp = nextStamp();
        JsonObject content = new JsonObject();
        content.addProperty("key", key);
        content.addProperty("modifiedDate", stamp);
        content.addProperty("duration", durationSeconds);
        content.add("mediaReferences", GSON.toJsonTree(mediaReferences));
        content.addProperty("content", widgetTreeJson);
        composites.put(key, new Stamped<>(content, stamp));
    }

    /** A player configuration; a screen uses it through its confKey. Values are primitives. */
    public void putPlayerConf(String confKey, String name, boolean performRestart, Map<String, ?> settings) {
        long stamp = nextStamp();
        JsonObject configuration = new JsonObject();
        configuration.addProperty("performRestart", performRestart);
        configuration.add("settings", GSON.toJsonTree(settings));
        JsonObject conf = new JsonObject();
        conf.addProperty("key", confKey);
        conf.addProperty("name", name);
        conf.addProperty("modified", stamp);
        conf.addProperty("enabled", true);
        conf.add("configuration", configuration);
        confs.put(confKey, new Stamped<>(conf, stamp));
    }

    /** Property-store values of one name and key; the player shows them as ${name.path}. */
    public void putProperties(String name, String key, Map<String, ?> data) {
        properties.put(name + "\n" + key, new Stamped<>(GSON.toJsonTree(data), nextStamp()));
    }

    /** Another stand-in answers the paths under this prefix (doubled slashes read as one), e.g. the app server's proxies. */
    public void route(String pathPrefix, HttpHandler handler) {
        routes.put(pathPrefix, handler);
    }

    public List<Request> requests() {
        return Collections.unmodifiableList(requests);
    }

    public List<Request> requests(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(pathPrefix)) found.add(request);
        }
        return found;
    }

    public void clearRequests() {
        requests.clear();
    }

    /** Whole seconds (HTTP dates have no more), and always later than the stamp before. */
    private synchronized long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis() / 1000 * 1000, lastStamp + 1000);
        return lastStamp;
    }

    private static void addIfSet(JsonObject target, String name, String value) {
        if (value != null) target.addProperty(name, value);
    }

    private static void addScheduling(JsonObject target, List<Schedule> schedules) {
        if (schedules.isEmpty()) return;
        JsonArray list = new JsonArray();
        for (Schedule schedule : schedules) list.add(schedule.json.deepCopy());
        JsonObject config = new JsonObject();
        config.add("schedules", list);
        target.add("schedulingConfig", config);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        requests.add(request);
        try {
            exchange.getResponseHeaders().set("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));
            String path = request.path;
            String uri = exchange.getRequestURI().toString().replaceAll("/{2,}", "/");
            for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
                if (uri.startsWith(route.getKey())) {
                    route.getValue().handle(exchange);
                    return;
                }
            }
            if (path.startsWith("/PlayerBackend/screen/playlistItems/")) {
                screen(exchange, request, lastSegment(path));
            } else if (path.startsWith("/PlayerBackend/creative/get/")) {
                Stamped<Media> file = media.get(lastSegment(path));
                if (file == null) {
                    respond(exchange, request, 404, "text/plain", "no such creative".getBytes(StandardCharsets.UTF_8), 0);
                } else {
                    respond(exchange, request, 200, file.value.contentType, file.value.data, file.modified);
                }
            } else if (path.startsWith("/PlayerBackend/creative/getcontent/")) {
                Stamped<JsonObject> content = composites.get(lastSegment(path));
                if (content == null) {
                    respond(exchange, request, 404, "text/plain", "no such content".getBytes(StandardCharsets.UTF_8), 0);
                } else {
                    JsonObject body = new JsonObject();
                    body.add("playerContent", content.value);
                    respondJson(exchange, request, body, content.modified);
                }
            } else if (path.startsWith("/PlayerBackend/playerConf/get/")) {
                Stamped<JsonObject> conf = confs.get(lastSegment(path));
                JsonObject body = new JsonObject();
                if (conf == null) {
                    body.addProperty("result", "ERROR");
                    body.addProperty("message", "no such player configuration");
                } else {
                    body.addProperty("result", "OK");
                    body.add("playerConf", conf.value);
                }
                respondJson(exchange, request, body, conf != null ? conf.modified : 0);
            } else if (path.equals("/PlayerBackend/services/propstore/get")) {
                propStore(exchange, request);
            } else if (path.equals("/")) {
                // the player reads the server time from the Date header of this answer
                respond(exchange, request, 200, "text/plain", new byte[0], 0);
            } else {
                respond(exchange, request, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 0);
            }
        } catch (RuntimeException e) {
            respond(exchange, request, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), 0);
        } finally {
            exchange.close();
        }
    }

    private void screen(HttpExchange exchange, Request request, String screenKey) throws IOException {
        addPropHeaders(exchange, request);
        Stamped<JsonObject> screen = screens.get(screenKey);
        if (screen == null) {
            // an unknown screen has no playlists; the player reports "No such screen"
            JsonObject body = new JsonObject();
            body.add("playlists", new JsonArray());
            respondJson(exchange, request, body, 0);
            return;
        }
        JsonObject body = screen.value.deepCopy();
        long modified = screen.modified;
        for (JsonElement playlist : body.getAsJsonArray("playlists")) {
            for (JsonElement element : playlist.getAsJsonObject().getAsJsonArray("playlistItems")) {
                JsonObject item = element.getAsJsonObject();
                String creativeKey = item.get("creativeKey").getAsString();
                Stamped<Media> file = media.get(creativeKey);
                Stamped<JsonObject> content = composites.get(creativeKey);
                if (file != null) {
                    item.addProperty("dataSize", file.value.data.length);
                    item.addProperty("modified", file.modified);
                    modified = Math.max(modified, file.modified);
                } else if (content != null) {
                    item.addProperty("contentModified", content.modified);
                    item.addProperty("modified", content.modified);
                    modified = Math.max(modified, content.modified);
                }
            }
        }
        if (body.has("confKey")) {
            Stamped<JsonObject> conf = confs.get(body.get("confKey").getAsString());
            if (conf != null) {
                body.addProperty("confModified", conf.modified);
                modified = Math.max(modified, conf.modified);
            }
        }
        respondJson(exchange, request, body, modified);
    }

    /** The screen answer tells the player whether the property it asks about has changed. */
    private void addPropHeaders(HttpExchange exchange, Request request) {
        String name = request.header("Prop-Name");
        String key = request.header("Prop-Key");
        if (name == null || key == null) return;
        Stamped<JsonElement> data = properties.get(name + "\n" + key);
        if (data == null) {
            exchange.getResponseHeaders().set("Prop-Error", "no such property " + name + "[" + key + "]");
        } else {
            exchange.getResponseHeaders().set("Prop-Etag", "\"" + hash(data.value) + "\"");
            exchange.getResponseHeaders().set("Prop-Last-Updated", Long.toString(data.modified));
        }
    }

    private void propStore(HttpExchange exchange, Request request) throws IOException {
        Map<String, String> query = parseQuery(request.query);
        String name = query.get("name");
        String key = query.get("key");
        Stamped<JsonElement> data = properties.get(name + "\n" + key);
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("key", key);
        if (data == null) {
            body.addProperty("status", "error");
            body.addProperty("error", "no such property");
            respondJson(exchange, request, body, 0);
            return;
        }
        String hash = hash(data.value);
        exchange.getResponseHeaders().set("ETag", "\"" + hash + "\"");
        exchange.getResponseHeaders().set("Prop-Last-Updated", Long.toString(data.modified));
        String ifNoneMatch = request.header("If-None-Match");
        if (ifNoneMatch != null && ifNoneMatch.replace("\"", "").equals(hash)) {
            respond(exchange, request, 304, null, null, data.modified);
            return;
        }
        body.addProperty("status", "ok");
        body.addProperty("dataHash", hash);
        body.addProperty("modified", data.modified);
        body.add("data", data.value);
        respondJson(exchange, request, body, data.modified);
    }

    private void respondJson(HttpExchange exchange, Request request, JsonObject body, long modified) throws IOException {
        respond(exchange, request, 200, JSON, body.toString().getBytes(StandardCharsets.UTF_8), modified);
    }

    /** With a modified stamp, sends Last-Modified, or 304 when If-Modified-Since is not older. */
    private void respond(HttpExchange exchange, Request request, int status, String contentType, byte[] body, long modified) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (modified > 0) {
            headers.set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
            long since = parseDate(request.header("If-Modified-Since"));
            if (status == 200 && since >= modified) status = 304;
        }
        request.status = status;
        boolean noBody = status == 304 || "HEAD".equals(request.method);
        if (!noBody && contentType != null) headers.set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static long parseDate(String value) {
        if (value == null) return -1;
        try {
            return ZonedDateTime.parse(value.trim(), HTTP_DATE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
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

    private static String hash(JsonElement data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the app server (Server/user, Server/screen): users, sessions and the screen list

    /** A user of the app server; with an SSO code, its login goes through authUrl and ssoAuth. */
    public static class User {
        public final String loginName;
        final String passwordSha256;
        public final String companyKey;
        public String ssoCode;

        public User(String loginName, String password, String companyKey) {
            this.loginName = loginName;
            this.passwordSha256 = sha256(password);
            this.companyKey = companyKey;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private NanoHTTPD appServer;
    /** how far the clock in the Date of the app listener's "/" answer runs ahead of this machine's, in ms */
    public volatile long appServerClockOffsetMs;

    public void putUser(User user) {
        users.put(user.loginName, user);
    }

    /**
     * "https://127.0.0.1:port/", the app (secure) server URL to give the player. It is a listener
     * of its own, because the player reads the "Set-Cookie" header by that exact name, and
     * com.sun.net.httpserver sends header names as "Set-cookie".
     */
    public synchronized String appServerUrl() throws Exception {
        if (appServer == null) {
            appServer = new NanoHTTPD("127.0.0.1", 0) {
                @Override
                public Response serve(IHTTPSession session) {
                    return serveApp(session);
                }
            };
            appServer.makeSecure(ssl().getServerSocketFactory(), null);
            appServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }
        return "https://127.0.0.1:" + appServer.getListeningPort() + "/";
    }

    private synchronized void stopAppServer() {
        if (appServer != null) {
            appServer.stop();
            appServer = null;
        }
    }

    private NanoHTTPD.Response serveApp(NanoHTTPD.IHTTPSession session) {
        Map<String, String> params = new HashMap<>();
        try {
            session.parseBody(new HashMap<>());
            params.putAll(session.getParms());
        } catch (Exception e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
        }
        JsonObject body = new JsonObject();
        String cookie = null;
        User user = users.get(String.valueOf(params.get("username") != null ? params.get("username") : params.get("email")));
        switch (session.getUri()) {
            case "/": {
                // the server time: com.sun.net.httpserver writes its own Date, NanoHTTPD keeps this one
                NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "");
                response.addHeader("Date", HTTP_DATE.format(Instant.now().plusMillis(appServerClockOffsetMs).atZone(ZoneOffset.UTC)));
                return response;
            }
            case "/Server/user/sslLogin":
                if (user == null || user.ssoCode != null || !user.passwordSha256.equalsIgnoreCase(params.get("password"))) {
                    body.addProperty("result", "ERROR");
                    body.addProperty("message", "wrong user name or password");
                } else {
                    cookie = startSession(user, body);
                }
                break;
            case "/Server/user/brandingConf":
                body.addProperty("useSso", user != null && user.ssoCode != null);
                break;
            case "/Server/user/authUrl":
                // the identity provider's page, which comes back to the redirect URI with a code
                body.addProperty("result", baseUrl() + "sso/login?redirectUri=" + params.get("redirectUri"));
                break;
            case "/Server/user/ssoAuth":
                user = null;
                for (User candidate : users.values()) {
                    if (candidate.ssoCode != null && candidate.ssoCode.equals(params.get("code"))) user = candidate;
                }
                if (user == null) {
                    body.addProperty("result", "ERROR");
                    body.addProperty("message", "unknown code");
                } else {
                    cookie = startSession(user, body);
                }
                break;
            case "/Server/screen/screens": {
                String sessionParam = params.get("_nvusc");
                User sessionUser = sessionParam == null ? null
                        : sessions.get(new String(java.util.Base64.getDecoder().decode(sessionParam), StandardCharsets.UTF_8));
                if (sessionUser == null) {
                    body.addProperty("result", "ERROR");
                    body.addProperty("message", "not logged in");
                    break;
                }
                JsonArray list = new JsonArray();
                for (Stamped<JsonObject> screen : screens.values()) {
                    JsonObject entry = new JsonObject();
                    entry.add("key", screen.value.get("screenKey"));
                    entry.add("name", screen.value.get("name"));
                    entry.addProperty("modified", screen.modified);
                    list.add(entry);
                }
                body.addProperty("result", "OK");
                body.add("screenList", list);
                break;
            }
            default:
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found");
        }
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, JSON, body.toString());
        if (cookie != null) response.addHeader("Set-Cookie", cookie);
        return response;
    }

    /** Opens a session for the user and answers its cookie. */
    private String startSession(User user, JsonObject body) {
        String token = Long.toHexString(new java.security.SecureRandom().nextLong());
        sessions.put(token, user);
        JsonObject json = new JsonObject();
        json.addProperty("loginName", user.loginName);
        json.addProperty("companyKey", user.companyKey);
        body.addProperty("result", "OK");
        body.add("user", json);
        body.addProperty("serverTime", Long.toString(System.currentTimeMillis()));
        return "_nvs.session=\"" + token + "\"; Path=/";
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
