/*
 * Stand-in for the app server's social proxy (PlayerBackend/social/...), which the player asks
 * for Facebook album photos, Instagram media and Yammer messages and media instead of asking
 * those services. It answers application/json in the services' own shapes, built from the posts
 * a test or the start class hands it. Install it on the content-backend stand-in:
 * backend.route("/PlayerBackend/social/", proxy).
 */
package com.evbetia.stubs.feeds;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocialProxyStandIn implements HttpHandler {

    /** A photo, Instagram post or Yammer message. */
    public static class Post {
        public final String id;
        public final String text;
        public final Instant date;
        /** the photo or video URL, or null */
        public final String mediaUrl;
        /** Instagram: IMAGE, VIDEO, CAROUSEL_ALBUM; Yammer and Facebook: the sender or owner id */
        public String kind;
        public String userName;

        public Post(String id, String text, Instant date, String mediaUrl) {
            this.id = id;
            this.text = text;
            this.date = date;
            this.mediaUrl = mediaUrl;
        }
    }

    static final DateTimeFormatter FB_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter YAMMER_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss Z").withZone(ZoneOffset.UTC);

    private final Map<String, List<Post>> albums = new ConcurrentHashMap<>();
    private final List<Post> instagram = new CopyOnWriteArrayList<>();
    private final List<Post> yammer = new CopyOnWriteArrayList<>();
    private final Map<String, String> yammerUsers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> yammerFiles = new ConcurrentHashMap<>();
    /** the paths and queries asked, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public Post facebookPhoto(String albumId, Post photo) {
        albums.computeIfAbsent(albumId, k -> new CopyOnWriteArrayList<>()).add(photo);
        return photo;
    }

    public Post instagramPost(Post post) {
        instagram.add(post);
        return post;
    }

    /** kind is the sender's id; a message's image is a Yammer URL the proxy serves from putYammerFile. */
    public Post yammerMessage(Post message) {
        yammer.add(message);
        return message;
    }

    public void yammerUser(String id, String fullName) {
        yammerUsers.put(id, fullName);
    }

    public void putYammerFile(String yammerUrl, byte[] data) {
        yammerFiles.put(yammerUrl, data.clone());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString().replaceAll("/{2,}", "/");
        requests.add(uri);
        int q = uri.indexOf('?');
        String path = q < 0 ? uri : uri.substring(0, q);
        Map<String, String> query = parseQuery(q < 0 ? "" : uri.substring(q + 1));
        JsonObject body;
        if (path.endsWith("/facebook/albumPhotos")) {
            body = albumPhotos(query);
        } else if (path.endsWith("/instagram/api")) {
            body = instagramMedia(query);
        } else if (path.endsWith("/yammer/messages")) {
            body = yammerMessages(query);
        } else if (path.endsWith("/yammer/media")) {
            byte[] file = yammerFiles.get(new String(Base64.getDecoder().decode(query.get("burl")), StandardCharsets.UTF_8));
            if (file != null) {
                FeedStandIn.respond(exchange, 200, "image/png", file);
            } else {
                FeedStandIn.respond(exchange, 404, "text/plain", "no such media".getBytes(StandardCharsets.UTF_8));
            }
            return;
        } else {
            body = new JsonObject();
            body.addProperty("nverror", "unknown social service " + path);
        }
        FeedStandIn.respond(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** {"<albumId>":{"photos":{"data":[...]}}}, at most limit photos an album; none known gives nverror. */
    private JsonObject albumPhotos(Map<String, String> query) {
        JsonObject body = new JsonObject();
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        for (String albumId : query.getOrDefault("albumIds", "").split(",")) {
            List<Post> photos = albums.get(albumId);
            if (photos == null) continue;
            JsonArray data = new JsonArray();
            for (Post photo : photos.subList(0, Math.min(limit, photos.size()))) {
                JsonObject p = new JsonObject();
                p.addProperty("id", photo.id);
                p.addProperty("source", photo.mediaUrl);
                if (photo.text != null) p.addProperty("name", photo.text);
                p.addProperty("created_time", FB_DATE.format(photo.date));
                JsonObject from = new JsonObject();
                from.addProperty("id", photo.kind != null ? photo.kind : query.get("userId"));
                p.add("from", from);
                data.add(p);
            }
            JsonObject photosObject = new JsonObject();
            photosObject.add("data", data);
            JsonObject album = new JsonObject();
            album.add("photos", photosObject);
            body.add(albumId, album);
        }
        if (body.size() == 0) body.addProperty("nverror", "error 400: no such album " + query.get("albumIds"));
        return body;
    }

    /** The Graph API URL rides base64 in ub; its count limits the answer. */
    private JsonObject instagramMedia(Map<String, String> query) {
        String graphUrl = new String(Base64.getDecoder().decode(query.get("ub")), StandardCharsets.UTF_8);
        int count = Integer.parseInt(parseQuery(graphUrl.substring(graphUrl.indexOf('?') + 1)).getOrDefault("count", "25"));
        JsonArray data = new JsonArray();
        for (Post post : instagram.subList(0, Math.min(count, instagram.size()))) {
            JsonObject p = new JsonObject();
            p.addProperty("id", post.id);
            p.addProperty("caption", post.text);
            p.addProperty("media_type", post.kind != null ? post.kind : "IMAGE");
            p.addProperty("media_url", post.mediaUrl);
            p.addProperty("timestamp", FB_DATE.format(post.date));
            p.addProperty("username", post.userName);
            data.add(p);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private JsonObject yammerMessages(Map<String, String> query) {
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        JsonArray messages = new JsonArray();
        for (Post post : yammer.subList(0, Math.min(limit, yammer.size()))) {
            JsonObject m = new JsonObject();
            m.addProperty("id", post.id);
            m.addProperty("created_at", YAMMER_DATE.format(post.date));
            m.addProperty("sender_id", post.kind);
            JsonObject text = new JsonObject();
            text.addProperty("plain", post.text);
            m.add("body", text);
            JsonArray attachments = new JsonArray();
            if (post.mediaUrl != null) {
                JsonObject image = new JsonObject();
                image.addProperty("type", "image");
                image.addProperty("download_url", post.mediaUrl);
                attachments.add(image);
            }
            m.add("attachments", attachments);
            messages.add(m);
        }
        JsonArray references = new JsonArray();
        for (Map.Entry<String, String> user : yammerUsers.entrySet()) {
            JsonObject u = new JsonObject();
            u.addProperty("type", "user");
            u.addProperty("id", user.getKey());
            u.addProperty("full_name", user.getValue());
            u.addProperty("mugshot_url_template", "https://www.yammer.com/mugshot/" + user.getKey() + "/{width}x{height}.png");
            references.add(u);
        }
        JsonObject body = new JsonObject();
        body.add("messages", messages);
        body.add("references", references);
        return body;
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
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
