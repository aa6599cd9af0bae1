/*
 * Runs ServeAd widgets against a local ad server that holds two PNG ads, with one vendor set-up
 * per test. Each test plays a composite and advances the main looper until an impression is
 * reported. It then checks the requests the widget made (path, query, method, body, auth header)
 * and that the ad media landed in the cache. One test swaps the global platform for a proxy whose
 * clock runs 3 hours ahead, which makes the fetched ad expire. Because of that swap, stop puts the
 * saved platform back. The last test makes the fetch answer 500 and expects the composite to be
 * skipped.
 */
package com.evbetia.player.model.widget.servead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.CompositePlayback;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.IPlatform;
import com.evbetia.player.platform.Platform;
import com.evbetia.stubs.ads.AdServerStandIn;
import com.evbetia.stubs.ads.AdServerStandIn.Ad;
import com.evbetia.stubs.ads.AdServerStandIn.Request;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A ServeAd widget plays the ad its vendor's server gave it, and reports the impression. */
@RunWith(RobolectricTestRunner.class)
public class ServeAdWidgetTest {

    private final CompositePlayback playback = new CompositePlayback();
    private final AdServerStandIn ads = new AdServerStandIn();
    /**
     * The platform in place before any test, saved so stop can restore Platform.INSTANCE after the
     * clock proxy replaces it.
     */
    private final IPlatform platform = Platform.INSTANCE;

    @Before
    public void start() throws Exception {
        playback.start();
        ads.start();
        // a1 is the ad the tests expect to be served and reported; summer.png of a2 is what the
        // prefetch checks look for.
        ads.putAd(new Ad("a1", "spring.png", "image/png", 640, 360, 5000), PlayScreenTest.png(Color.MAGENTA));
        ads.putAd(new Ad("a2", "summer.png", "image/png", 640, 360, 5000), PlayScreenTest.png(Color.YELLOW));
    }

    @After
    public void stop() {
        playback.stop();
        ads.stop();
        // Runs after every test, including failed ones, so a later test never sees the shifted
        // clock.
        Platform.INSTANCE = platform;
    }

    /**
     * Builds a 640 by 360 ServeAd widget. prefetchParams is left out when prefetchUrl is null, as
     * with the none prefetch protocol. config is inserted as raw JSON.
     */
    private static String serveAd(String vendor, String fetch, String fetchUrl, String prefetch, String prefetchUrl, String config) {
        return "{\"objectType\":\"::ServeAdPlayerVO\",\"width\":640,\"height\":360,\"providerData\":{"
                + "\"vendor\":{\"id\":\"" + vendor + "\",\"label\":\"" + vendor + "\"},"
                + "\"fetchProtocol\":\"" + fetch + "\",\"fetchParams\":{\"url\":\"" + fetchUrl + "\"},"
                + "\"prefetchProtocol\":\"" + prefetch + "\"" + (prefetchUrl != null ? ",\"prefetchParams\":{\"url\":\"" + prefetchUrl + "\"}" : "")
                + ",\"configParams\":" + config + "}}";
    }

    /** Plays the composite with the ad, lets the ad's time pass, and gives the impressions hit. */
    private List<String> playAdAndWaitForImpression(String... widgets) throws Exception {
        assertNotNull("the composite with the ad plays", playback.play(widgets));
        // Up to 20 rounds, each one simulated second on the main looper plus 100 ms of real sleep
        // for background work, ending early once any impression arrives; a timeout does not fail
        // here, the callers' get(0) does.
        for (int i = 0; i < 20 && ads.impressions().isEmpty(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
        // The serveAd cache folder must hold at least one file; File.list gives null when the
        // folder is missing, which is checked first.
        String[] cached = AppContext.getInstance().getCacheManager().getCachedFile("serveAd").list();
        assertTrue("the ad media is cached under serveAd/", cached != null && cached.length > 0);
        return ads.impressions();
    }

    @Test
    public void vastFetchForHivestack() throws Exception {
        // a photo follows, so an ad's end leads to it and not to the same composite again
        playback.backend.putMedia("after.png", PlayScreenTest.png(Color.GRAY), "image/png");
        playback.photosAfter.add("after.png");
        // Prefetch is none with no URL; screenId and apiKey reach the fetch path and auth header
        // checked below.
        String hivestack = serveAd("hivestack", "vast20", ads.url("vast"), "none", null, "{\"screenId\":\"scr-9\",\"apiKey\":\"k-1\"}");
        // Two copies of one configuration, each 320 wide and side by side, so the test can check
        // what they share.
        List<String> impressions = playAdAndWaitForImpression(hivestack.replace("\"width\":640", "\"width\":320"),
                hivestack.replace("\"width\":640", "\"left\":320,\"width\":320"));
        assertEquals("a1", impressions.get(0));
        Request fetch = ads.requests("vast").get(0);
        // The screen id is appended to the fetch path.
        assertEquals("/vast/scr-9", fetch.path);
        // The api key goes in the auth header, prefixed with apikey.
        assertEquals("apikey k-1", fetch.hsAuth);
        List<WidgetModel<?>> widgets = playback.widgets();
        ServeAdWidgetModel first = (ServeAdWidgetModel) widgets.get(0), second = (ServeAdWidgetModel) widgets.get(1);
        // The same configuration gives both widgets one loader model and the same current ad media
        // object.
        assertSame("widgets of one configuration share their loader", first.adLoaderRef.modelRef, second.adLoaderRef.modelRef);
        assertSame("and the ad media of its fetches", first.getCurrentAd().media, second.getCurrentAd().media);

        // the platform's clock (not the main looper's) goes 3 hours on
        int fetches = ads.requests("vast").size();
        // The proxy forwards every IPlatform call to the saved platform except elapsedRealtime,
        // which gets 3 × 3600000 = 10800000 ms added, so only the ad's age changes.
        Platform.INSTANCE = (IPlatform) Proxy.newProxyInstance(IPlatform.class.getClassLoader(), new Class<?>[] {IPlatform.class},
                (proxy, method, args) -> method.getName().equals("elapsedRealtime") ? platform.elapsedRealtime() + 3 * 3600_000L
                        : method.invoke(platform, args));
        // Either widget may be the one that reloads, so either one reporting the skip reason ad
        // expired is enough.
        assertEquals("an ad fetched 3 h ago expires", Boolean.TRUE, CompositePlayback.waitFor(
                () -> "ad expired".equals(first.getCurrentAd().getLoadSkipReason()) || "ad expired".equals(second.getCurrentAd().getLoadSkipReason()), 20000));
        // fetches was counted before the clock jump, so a larger count means a fetch made after
        // the expiry.
        assertEquals("and a new one is fetched", Boolean.TRUE, CompositePlayback.waitFor(() -> ads.requests("vast").size() > fetches, 20000));
    }

    @Test
    public void vistarFetchAndPrefetchPostJson() throws Exception {
        List<String> impressions = playAdAndWaitForImpression(serveAd("vistar", "vistarFetchJson", ads.url("vistar/fetch"),
                "vistarPrefetchJson", ads.url("vistar/prefetch"), "{\"networkId\":\"net\",\"apiKey\":\"vk\",\"deviceId\":\"dev-1\",\"venueId\":\"v-1\"}"));
        assertEquals("a1", impressions.get(0));
        Request fetch = ads.requests("vistar/fetch").get(0);
        assertEquals("POST", fetch.method);
        // The fetch body is JSON with snake_case keys taken from the camelCase config, plus a
        // static_duration of 8 that does not come from the config.
        assertTrue(fetch.body, fetch.body.contains("\"network_id\":\"net\"") && fetch.body.contains("\"device_id\":\"dev-1\"")
                && fetch.body.contains("\"static_duration\":8"));
        assertEquals("POST", ads.requests("vistar/prefetch").get(0).method);
        // summer.png belongs only to a2, so a request for it shows the prefetched ads were
        // downloaded beyond the one that played.
        assertTrue("both prefetched ads were downloaded", ads.requests("media/summer.png").size() > 0);
    }

    @Test
    public void broadsignFetchAndPrefetch() throws Exception {
        List<String> impressions = playAdAndWaitForImpression(serveAd("broadsign", "broadsignVast", ads.url("broadsign/vast"),
                "broadsignPrefetchJson", ads.url("broadsign/prefetch"), "{\"deviceId\":\"bs-1\",\"apiKey\":\"bk\"}"));
        assertEquals("a1", impressions.get(0));
        String query = ads.requests("broadsign/vast").get(0).query;
        // Matched as a pattern because width and height come from the widget's real pixel size;
        // the supported media list is URL-encoded (%2F for a slash, %2C for a comma), and the api
        // key comes last.
        assertTrue(query, query.matches("device_id=bs-1&width=\\d+&height=\\d+&max_duration=30&supported_media=image%2Fjpeg%2Cimage%2Fjpg%2Cimage%2Fpng%2Cvideo%2Fmp4&api_key=bk"));
        // Prefetch asks with active_since=0 because there was no earlier answer.
        assertEquals("screen_id=bs-1&active_since=0&api_key=bk", ads.requests("broadsign/prefetch").get(0).query);
        assertNull("no Hivestack auth for other vendors", ads.requests("broadsign/vast").get(0).hsAuth);
    }

    @Test
    public void taivFetchWithJsonUrlListPrefetch() throws Exception {
        List<String> impressions = playAdAndWaitForImpression(serveAd("taiv", "vast30", ads.url("taiv"), "jsonUrlList", ads.url("list"),
                "{\"publisherId\":\"pub\",\"deviceId\":\"tv-1\"}"));
        assertEquals("a1", impressions.get(0));
        String query = ads.requests("taiv").get(0).query;
        // Config fields come first, then the size, then fixed values the query carries in this
        // set-up.
        assertTrue(query, query.matches("publisherId=pub&deviceId=tv-1&width=\\d+&height=\\d+&deviceTypeId=7&venueTypeId=401&audioEnabled=false&podLength=90&test=true"));
        assertTrue("the listed media were prefetched", ads.requests("media/summer.png").size() > 0);
    }

    @Test
    public void anAdServerErrorSkipsTheCreative() throws Exception {
        // Every fetch answers 500, and there is no prefetch to fall back on.
        ads.failWith("vast", 500);
        assertNull("nothing to show: the creative is skipped", playback.play(
                serveAd("vengo", "vast20", ads.url("vast"), "none", null, "{\"organizationId\":\"org\",\"adUnitId\":\"unit\"}")));
        Request fetch = ads.requests("vast").get(0);
        // organizationId and adUnitId reach the query in snake_case even though the fetch failed.
        assertEquals("organization_id=org&ad_unit_id=unit", fetch.query);
        // Nothing was shown, so no impression was reported.
        assertTrue(ads.impressions().isEmpty());
    }
}
