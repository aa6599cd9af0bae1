/*
 * Stand-in for the ad servers that the ServeAd widget asks for ads: VAST answers (Hivestack,
 * Place Exchange, Vengo, TAIV, Broadsign), Broadsign's creative list, Vistar's JSON ad and asset
 * requests (POST), a JSON list of media URLs, the ad media and the impression URLs. It serves HTTP
 * on 127.0.0.1 (an ephemeral port), builds each answer from the ads a test or the start class
 * hands it, and records the requests and the impression hits. A path can be set to answer with an
 * HTTP error, and with no ads the answers are empty.
 */
package com.evbetia.stubs.ads;

import com.evbetia.stubs.events.PlainHttpStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServerStandIn extends PlainHttpStandIn {

    /** An ad: its media file (served under media/), its type and size, its length in ms. */
    public static class Ad {
        public final String id;
        public final String media;
        public final String mimeType;
        public final int width;
        public final int height;
        public final long durationMs;

        public Ad(String id, String media, String mimeType, int width, int height, long durationMs) {
            this.id = id;
            this.media = media;
            this.mimeType = mimeType;
            this.width = width;
            this.height = height;
            this.durationMs = durationMs;
        }
    }

    /** A request as it arrived. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String hsAuth;
        public final String body;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            hsAuth = exchange.getRequestHeaders().getFirst("hs-auth");
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    private final List<Ad> ads = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, Integer> errors = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();

    /** The ad and its media; the first ad given is the one a fetch answers with. */
    public void putAd(Ad ad, byte[] data) {
        ads.add(ad);
        media.put(ad.media, data.clone());
    }

    /** Paths under this prefix answer with this HTTP status; 0 serves them again. */
    public void failWith(String pathPrefix, int status) {
        if (status == 0) errors.remove(pathPrefix); else errors.put(pathPrefix, status);
    }

    public List<Request> requests(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : received) {
            if (request.path.startsWith("/" + pathPrefix)) found.add(request);
        }
        return found;
    }

    /** The ids of the ads whose impression URL was hit, in order. */
    public List<String> impressions() {
        List<String> hits = new ArrayList<>();
        for (Request request : requests("impression/")) hits.add(request.path.substring("/impression/".length()));
        return hits;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange, body);
        received.add(request);
        String path = request.path.substring(1);
        for (Map.Entry<String, Integer> error : errors.entrySet()) {
            if (path.startsWith(error.getKey())) {
                respond(exchange, error.getValue(), "text/plain", "error " + error.getValue());
                return;
            }
        }
        if (path.startsWith("media/")) {
            byte[] data = media.get(path.substring("media/".length()));
            Ad ad = adOfMedia(path.substring("media/".length()));
            if (data == null) respond(exchange, 404, "text/plain", "no such media");
            else respond(exchange, 200, ad.mimeType, data);
        } else if (path.startsWith("impression/")) {
            respond(exchange, 200, "text/plain", "");
        } else if (path.startsWith("broadsign/prefetch")) {
            respondJson(exchange, broadsignCreatives());
        } else if (path.startsWith("vistar/fetch")) {
            respondJson(exchange, vistar("advertisement"));
        } else if (path.startsWith("vistar/prefetch")) {
            respondJson(exchange, vistar("asset"));
        } else if (path.startsWith("list")) {
            JsonArray urls = new JsonArray();
            for (Ad ad : ads) urls.add(url("media/" + ad.media));
            respond(exchange, 200, "application/json", urls.toString());
        } else {
            // every other path is a VAST ad request: vast/..., taiv, broadsign/vast
            respond(exchange, 200, "application/xml", vast(path.startsWith("taiv") ? "3.0" : "2.0"));
        }
    }

    private Ad adOfMedia(String name) {
        for (Ad ad : ads) {
            if (ad.media.equals(name)) return ad;
        }
        return null;
    }

    private String vast(String version) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"" + version + "\">");
        if (ads.isEmpty()) {
            return out.append("<Error><![CDATA[" + url("error/no-ad") + "]]></Error></VAST>").toString();
        }
        // The first ad put answers every VAST request, whatever its path or query carries, so
        // there is none of the per-request targeting or rotation a live ad server does.
        Ad ad = ads.get(0);
        long s = ad.durationMs / 1000;
        String duration = String.format("%02d:%02d:%02d.%03d", s / 3600, s / 60 % 60, s % 60, ad.durationMs % 1000);
        out.append("<Ad id=\"").append(ad.id).append("\"><InLine><AdSystem>stand-in</AdSystem>");
        out.append("<Impression><![CDATA[").append(url("impression/" + ad.id)).append("]]></Impression>");
        out.append("<Creatives><Creative id=\"c-").append(ad.id).append("\"><Linear><Duration>").append(duration).append("</Duration>");
        out.append("<MediaFiles><MediaFile delivery=\"progressive\" type=\"").append(ad.mimeType).append("\" width=\"").append(ad.width)
                .append("\" height=\"").append(ad.height).append("\"><![CDATA[").append(url("media/" + ad.media)).append("]]></MediaFile></MediaFiles>");
        out.append("</Linear></Creative></Creatives></InLine></Ad></VAST>");
        return out.toString();
    }

    private JsonObject broadsignCreatives() {
        JsonArray creatives = new JsonArray();
        for (Ad ad : ads) {
            JsonObject creative = new JsonObject();
            creative.addProperty("id", ad.id);
            creative.addProperty("copy_url", url("media/" + ad.media));
            creatives.add(creative);
        }
        JsonObject body = new JsonObject();
        body.addProperty("request_processed_on", Instant.now().toString());
        body.add("creatives", creatives);
        return body;
    }

    /** Vistar's ad request answers the first ad, the asset request all of them. */
    private JsonObject vistar(String listName) {
        JsonArray list = new JsonArray();
        for (Ad ad : ads) {
            JsonObject item = new JsonObject();
            item.addProperty("id", "lease-" + ad.id);
            item.addProperty("asset_id", ad.id);
            item.addProperty("creative_id", "c-" + ad.id);
            item.addProperty("campaign_id", "campaign");
            item.addProperty("asset_url", url("media/" + ad.media));
            item.addProperty("mime_type", ad.mimeType);
            item.addProperty("width", ad.width);
            item.addProperty("height", ad.height);
            item.addProperty("length_in_seconds", ad.durationMs / 1000);
            item.addProperty("length_in_milliseconds", ad.durationMs);
            if (listName.equals("advertisement")) {
                item.addProperty("proof_of_play_url", url("impression/" + ad.id));
                item.addProperty("expiration_url", url("expired/" + ad.id));
                item.addProperty("display_area_id", "device-0");
                item.addProperty("display_time", Instant.now().getEpochSecond());
                item.addProperty("lease_expiry", Instant.now().getEpochSecond() + 3600);
            }
            list.add(item);
            if (listName.equals("advertisement")) break;
        }
        JsonObject body = new JsonObject();
        body.add(listName, list);
        return body;
    }

    private static void respondJson(HttpExchange exchange, JsonObject body) throws IOException {
        respond(exchange, 200, "application/json", body.toString());
    }
}
