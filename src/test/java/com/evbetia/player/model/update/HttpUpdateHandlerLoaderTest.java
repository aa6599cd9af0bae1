/*
 * Runs HttpUpdateHandlerLoader.loadData against a local HttpServer and checks how one file in the
 * app's content cache is downloaded. The server records each request's If-Modified-Since header
 * and answers from a queue of status and body pairs, so a test queues its responses, optionally
 * caches an old copy with a known timestamp, calls load(), then checks the recorded headers, the
 * cached content and timestamp, and the error it got. The tests share the cache from AppContext,
 * and the handler is rebuilt for each test against the new server URL.
 */
package com.evbetia.player.model.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Download of one cached file over HTTP: conditional requests, server-error retries, errors. */
@RunWith(RobolectricTestRunner.class)
public class HttpUpdateHandlerLoaderTest {

    /**
     * Cache name of the downloaded file; the signature and partial file are this name plus ".md5"
     * and ".part".
     */
    private static final String FILE = "feed.json";
    /**
     * Modification time given to the cached copy; the server always reports one minute later as
     * Last-Modified.
     */
    private static final long CACHED_AT = 1_700_000_000_000L;

    private final IContentCacheManager cache = AppContext.getInstance().getCacheManager();
    /** Status and body of each response, in turn; the last one repeats. */
    private final Queue<Object[]> responses = new ArrayDeque<>();
    /**
     * The If-Modified-Since header of each request in order, null when it was not sent; its size
     * is the number of attempts.
     */
    private final List<String> ifModifiedSince = new ArrayList<>();
    private HttpServer server;
    private String url;
    private HttpBinaryUpdateHandler<PlaylistModel> handler;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ifModifiedSince.add(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            // Every response but the last is taken off the queue; the last is only peeked, so it
            // answers all further requests, which the six-attempt test relies on.
            Object[] response = responses.size() > 1 ? responses.poll() : responses.peek();
            byte[] body = ((String) response[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Last-Modified", httpDate(CACHED_AT + 60_000));
            // An empty body is sent with length -1, which tells HttpServer there is no body at
            // all, as a 304 needs.
            exchange.sendResponseHeaders((Integer) response[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        // The handler is given the server URL and the cache name; progress dispatch is turned off
        // for the test.
        handler = new HttpBinaryUpdateHandler<>(new PlaylistModel(), url, FILE, false, null);
        handler.setDispatchProgressEnabled(false);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private void respond(int status, String body) {
        responses.add(new Object[] {status, body});
    }

    private void cacheOldCopy() {
        // Stores "cached" as the old content and sets its timestamp to CACHED_AT, which is what
        // the loader then sends as If-Modified-Since.
        cache.store(FILE, "cached", true);
        cache.setModifiedTimestamp(FILE, CACHED_AT);
    }

    private void load(String address) throws Exception {
        new HttpUpdateHandlerLoader().loadData(handler, address, FILE, null, null);
    }

    @Test
    public void notModifiedKeepsTheCachedFileAndMovesItsTimestamp() throws Exception {
        cacheOldCopy();
        // The value given here, not the server's Last-Modified, becomes the file's new timestamp
        // after a 304, as the check below shows.
        handler.setNotModifiedSince(CACHED_AT + 5_000);
        respond(304, "");

        load(url);

        // The request carries the cached file's own time in HTTP date form, not the time set on
        // the handler.
        assertEquals(httpDate(CACHED_AT), ifModifiedSince.get(0));
        assertEquals("cached", cache.getCachedString(FILE, true));
        assertEquals(CACHED_AT + 5_000, cache.getModifiedTimestamp(FILE));
        assertEquals(6, handler.getLoadProgress());
    }

    @Test
    public void theForceRefreshMarkerDropsIfModifiedSince() throws Exception {
        cacheOldCopy();
        respond(200, "fresh");

        // With this marker on the URL no If-Modified-Since is sent, though a copy is cached, so
        // the full content comes back and replaces it.
        load(url + "#__nvForceRedirectRefresh");

        assertNull(ifModifiedSince.get(0));
        assertEquals("fresh", cache.getCachedString(FILE, true));
    }

    @Test
    public void aJsonListPassesTheFeedCheck() throws Exception {
        cache.store("list.json", "[{\"id\":1},{\"id\":2}]");
        List<Object> passed = new ArrayList<>();
        // a check that never ends is left behind in its own thread
        Thread check = new Thread(() -> {
            try {
                new JsonHttpResponseValidator(null).validateBeforeCommit(cache.getCachedFile("list.json"));
                passed.add(true);
            } catch (IOException e) {
                passed.add(e);
            }
        });
        check.setDaemon(true);
        check.start();
        check.join(10000);
        assertEquals(Collections.singletonList(true), passed);
    }

    @Test
    public void aServerErrorIsRetriedAndTheNewContentCachedAndSigned() throws Exception {
        // The first request gets 503 and the second 200, so one retry must happen before the
        // content arrives.
        respond(503, "busy");
        respond(200, "fresh");

        load(url);

        assertEquals(2, ifModifiedSince.size());
        assertNull("nothing cached yet, so no conditional request", ifModifiedSince.get(0));
        assertEquals("fresh", cache.getCachedString(FILE, true));
        assertTrue(cache.isCached(FILE + ".md5"));
        // After a 200 the cached file takes its timestamp from the server's Last-Modified, one
        // minute after CACHED_AT.
        assertEquals(CACHED_AT + 60_000, cache.getModifiedTimestamp(FILE));
        assertFalse("the partial file is removed", cache.getCachedFile(FILE + ".part").exists());
    }

    @Test
    public void aClientErrorFailsAtOnceAndKeepsTheCache() throws Exception {
        cacheOldCopy();
        respond(404, "gone");
        try {
            load(url);
            fail();
        } catch (IOException e) {
            // The IOException wraps an HttpResultException that carries the status and the
            // response body.
            HttpResultException result = (HttpResultException) e.getCause();
            assertEquals(404, result.getHttpStatus());
            assertEquals("gone", result.getErrorData());
        }
        // A 404 is not retried: one request was made, and the old cached content is left as it
        // was.
        assertEquals(1, ifModifiedSince.size());
        assertEquals("cached", cache.getCachedString(FILE, true));
    }

    @Test
    public void serverErrorsGiveUpAfterSixAttempts() throws Exception {
        respond(500, "down");
        try {
            load(url);
            fail();
        } catch (IOException e) {
            assertEquals(500, ((HttpResultException) e.getCause()).getHttpStatus());
        }
        // A server error that never clears stops after six requests and leaves nothing cached
        // under the file name.
        assertEquals(6, ifModifiedSince.size());
        assertFalse(cache.isCached(FILE));
    }
}
