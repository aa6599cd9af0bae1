/*
 * Stand-in for the web servers that feed widgets read from: RSS 2.0 and Atom feeds, and the
 * plain files (photos, videos, icons) that feeds, social posts and weather answers point to.
 * It serves HTTP on 127.0.0.1 (an ephemeral port) and writes each feed from the entries a test or
 * the start class hands it; a path can be set to answer with an HTTP error instead.
 */
package com.evbetia.stubs.feeds;

import com.evbetia.stubs.events.PlainHttpStandIn;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedStandIn extends PlainHttpStandIn {

    /** One feed item: RSS item or Atom entry. */
    public static class Entry {
        public final String id;
        public final String title;
        public final String text;
        public final Instant date;
        /** an image of the entry (media:content), or null */
        public String imageUrl;

        public Entry(String id, String title, String text, Instant date) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.date = date;
        }
    }

    public static class Feed {
        public final String title;
        public final boolean atom;
        public final List<Entry> entries = new ArrayList<>();

        /** atom: written as an Atom feed, else as RSS 2.0 */
        public Feed(String title, boolean atom) {
            this.title = title;
            this.atom = atom;
        }

        public Entry entry(String id, String title, String text, Instant date) {
            Entry entry = new Entry(id, title, text, date);
            entries.add(entry);
            return entry;
        }
    }

    /** A request as it arrived: path and Authorization header. */
    public static class Request {
        public final String path;
        public final String authorization;

        Request(HttpExchange exchange) {
            path = exchange.getRequestURI().getPath();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
        }
    }

    private static final DateTimeFormatter RFC_822 = DateTimeFormatter.RFC_1123_DATE_TIME;

    private final Map<String, Feed> feeds = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final Map<String, Integer> errors = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();

    public void putFeed(String name, Feed feed) {
        feeds.put(name, feed);
    }

    public void putFile(String name, byte[] data, String contentType) {
        files.put(name, data.clone());
        fileTypes.put(name, contentType);
    }

    /** The path answers with this HTTP status and a short text; 0 serves it again. */
    public void failWith(String name, int status) {
        if (status == 0) errors.remove(name); else errors.put(name, status);
    }

    public List<Request> requests(String name) {
        List<Request> found = new ArrayList<>();
        for (Request request : received) {
            if (request.path.equals("/" + name)) found.add(request);
        }
        return found;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        received.add(request);
        String name = request.path.substring(1);
        Integer error = errors.get(name);
        Feed feed = feeds.get(name);
        if (error != null) {
            respond(exchange, error, "text/plain", "error " + error);
        } else if (feed != null) {
            respond(exchange, 200, feed.atom ? "application/atom+xml" : "application/rss+xml", feed.atom ? atom(feed) : rss(feed));
        } else if (files.containsKey(name)) {
            respond(exchange, 200, fileTypes.get(name), files.get(name));
        } else {
            respond(exchange, 404, "text/plain", "not found");
        }
    }

    private static String rss(Feed feed) {
        // The channel carries only a title, whereas RSS 2.0 requires every channel to also have a
        // link and a description.
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>");
        out.append("<title>").append(escape(feed.title)).append("</title>");
        for (Entry entry : feed.entries) {
            // Each item gets a guid, title, description and pubDate only, with no link element;
            // RSS 2.0 lets an item go without a link as long as it has a title or a description.
            out.append("<item><guid>").append(escape(entry.id)).append("</guid>");
            out.append("<title>").append(escape(entry.title)).append("</title>");
            out.append("<description>").append(escape(entry.text)).append("</description>");
            out.append("<pubDate>").append(RFC_822.format(entry.date.atZone(ZoneOffset.UTC))).append("</pubDate>");
            if (entry.imageUrl != null) {
                out.append("<media:content url=\"").append(escape(entry.imageUrl)).append("\" medium=\"image\"/>");
            }
            out.append("</item>");
        }
        return out.append("</channel></rss>").toString();
    }

    private static String atom(Feed feed) {
        // The feed element carries only a title, whereas Atom requires every feed to also have an
        // id and an updated element, and an author unless every entry names one.
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">");
        out.append("<title>").append(escape(feed.title)).append("</title>");
        // Entries get an id, title, content and updated element but never an author, which Atom
        // requires when the feed has no author of its own.
        for (Entry entry : feed.entries) {
            out.append("<entry><id>").append(escape(entry.id)).append("</id>");
            out.append("<title>").append(escape(entry.title)).append("</title>");
            out.append("<content>").append(escape(entry.text)).append("</content>");
            out.append("<updated>").append(DateTimeFormatter.ISO_INSTANT.format(entry.date)).append("</updated>");
            if (entry.imageUrl != null) {
                out.append("<media:content url=\"").append(escape(entry.imageUrl)).append("\" medium=\"image\"/>");
            }
            out.append("</entry>");
        }
        return out.append("</feed>").toString();
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
