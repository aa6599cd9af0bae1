/*
 * Starts a real viewer activity against a local content backend and plays a one-composite screen
 * in each test, then looks for each family of local widgets in the view tree or the drawn screen.
 * The families covered are text, clocks and shapes; photos and images; videos; web and live
 * widgets; feed templates; touch actions; and event popups. The play method stores the composite
 * and the screen on the backend, points the shared screen key at that screen, builds the activity
 * and waits for the composite to start. The helpers then walk the view tree for texts, images,
 * WebView URLs, shape fills or touch listeners, or they scan a bitmap drawn from the root. The
 * waiting helpers idle the main looper in 100 ms steps for up to ten seconds, because widgets load
 * their content asynchronously. Most checks go to an ErrorCollector, so one missing widget does
 * not hide the others, and each test writes a picture of its screen under target.
 */
package com.evbetia.player.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.startsWith;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbetia.player.PlayerStart;
import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.widget.CompositePlayback;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextBitmapRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SliceGenerator;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.queue.QueueServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Composites from the backend stand-in show each family of local widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class LocalWidgetsTest {

    /**
     * Shared text format appended to most text widgets. Its text colour is given as a packed RGB
     * integer.
     */
    static final String FORMAT = "\"textFormat\":{\"fontFamily\":\"Arial\",\"fontSize\":20,\"textColor\":16777215}";

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    private final QueueServerStandIn queue = new QueueServerStandIn();
    /**
     * Gathers every failed checkThat and reports them all at the end of the test, instead of
     * stopping at the first failure.
     */
    @Rule public final ErrorCollector errors = new ErrorCollector();
    private ActivityController<ViewerActivity> viewer;
    /**
     * Bitmap from the last draw call. The shows method scans it, so it reflects the screen only as
     * of that draw.
     */
    private Bitmap shot;

    @Before
    public void startBackend() throws Exception {
        backend.start();
        // Points both URLs of the custom profile at the test backend, so screens, composites and
        // media are all fetched from it.
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stop() {
        // The activity exists only after play has run, so the tests that never call play leave
        // viewer null.
        if (viewer != null) viewer.pause().stop().destroy();
        backend.stop();
        queue.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn as a device draws
    public void textClockCountdownAndShapeShow() throws Exception {
        String flow = "<TextFlow><p><span color=\"#ff0000\">Flow </span><span fontWeight=\"bold\">text</span></p></TextFlow>";
        // Sets the event one day plus 3723 s (1 h 2 min 3 s) ahead. The countdown format d hh then
        // gives 1 day and 01 hours, the "1days 01h" checked below. The extra minutes keep the
        // hours from dropping to 00 while the test runs.
        long inOneDay = System.currentTimeMillis() + 86400_000L + 3723_000L;
        // The widgets are stacked by their top values. The group sits at top 0 with its own text
        // child, and the TextFlow widget takes its markup base64-encoded.
        View root = play(widget("::TextPlayerVO", 0, "\"text\":\"Welcome\"," + FORMAT)
                + "," + widget("::TextPlayerVO", 60, "\"textFormatSettings\":\"" + base64(flow) + "\"")
                + "," + widget("::ClockPlayerVO", 120, "\"text\":\"'zone' Z\",\"timeZoneData\":{\"name\":\"GMT+05:00\"}," + FORMAT)
                + "," + widget("::CountdownPlayerVO", 180, "\"text\":\"d hh\",\"type\":\"countdown\",\"eventDate\":" + inOneDay
                        + ",\"daysLabel\":\"days\",\"hoursLabel\":\"h\"," + FORMAT)
                + "," + widget("::GroupPlayerVO", 0, "\"children\":[" + widget("::TextPlayerVO", 0, "\"text\":\"In a group\"," + FORMAT) + "]")
                + "," + widget("::ClockPlayerVO", 300, "\"text\":\"Time ago\",\"offset\":-10," + FORMAT)
                + "," + widget("::ShapePlayerVO", 240, "\"shapeData\":{\"shapeId\":\"circle\"},\"backgroundFill\":{\"objectType\":\"SolidColor\",\"color\":255,\"alpha\":1}"));

        assertEquals("Welcome", text(root, "Welcome"));
        assertEquals("In a group", text(root, "group"));
        // The TextFlow's two spans come out as one text, with a trailing newline for the
        // paragraph.
        assertEquals("Flow text\n", text(root, "Flow"));
        // The quoted word is printed literally, and Z prints the widget zone's offset, so
        // GMT+05:00 shows as +0500.
        assertEquals("zone +0500", text(root, "zone"));
        assertEquals("1days 01h", text(root, "days"));
        assertEquals("1 week ago", text(root, "ago"));
        // The shape's fill colour 255, read as RGB, is pure blue.
        assertTrue("the circle shows in its fill colour", shapeColors(root).contains(Color.BLUE));
        snap(root, "text");
    }

    @Test
    public void mediaWidgetsShow() throws Exception {
        // green.png is stored as plain media that the web image fetches by URL. red.png and
        // blue.png are stored by photo and passed to play as media of the composite.
        backend.putMedia("green.png", PlayScreenTest.png(Color.GREEN), "image/png");
        // A yellow PNG inlined as a data URL, so this web image needs no request.
        String dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(PlayScreenTest.png(Color.YELLOW));
        View root = play(widget("::PhotoPlayerVO", 0, photo("red.png", Color.RED))
                + "," + widget("::SlideshowPlayerVO", 60, "\"children\":[" + widget("::PhotoPlayerVO", 0, photo("blue.png", Color.BLUE) + ",\"duration\":5")
                        + "," + widget("::PhotoPlayerVO", 0, photo("red.png", Color.RED) + ",\"duration\":5") + "]")
                + "," + widget("::WebImagePlayerVO", 120, "\"imageUrl\":\"" + backend.baseUrl() + "PlayerBackend/creative/get/green.png\"")
                + "," + widget("::WebImagePlayerVO", 180, "\"imageUrl\":\"" + dataUrl + "\""), "red.png", "blue.png");

        // Each image widget is recognised by the colour of its bitmap's top-left pixel. Within the
        // wait, the slideshow is checked only for its first slide.
        errors.checkThat("the photo", waitImage(root, Color.RED), is(true));
        errors.checkThat("the slideshow's first slide", waitImage(root, Color.BLUE), is(true));
        errors.checkThat("the web image from its URL", waitImage(root, Color.GREEN), is(true));
        errors.checkThat("the web image of a data: URL", waitImage(root, Color.YELLOW), is(true));
        snap(root, "media");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn as a device draws
    public void videoAndWebVideoPlay() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from this point passes its shadow to the list, so the started
        // players can be read after play.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String webUrl = backend.baseUrl() + "PlayerBackend/creative/get/web.mp4";
        // The shadow player never decodes these bytes. It needs only the media info that cached
        // registers for each path.
        backend.putMedia("clip.mp4", "a video".getBytes(), "video/mp4");
        backend.putMedia("web.mp4", "a web video".getBytes(), "video/mp4");
        // the host's media player knows both videos at the files the widgets cache them in
        String clip = cached("media.clip.mp4");
        // The expected file lies under webVideo, named by HttpBinaryUpdateHandler.createCacheName
        // of the video URL, with an .mp4 suffix.
        String web = cached("webVideo/" + HttpBinaryUpdateHandler.createCacheName(webUrl) + ".mp4");
        View root = play(widget("::VideoPlayerVO", 0, "\"mediaKey\":\"clip.mp4\",\"dataSize\":7")
                + "," + widget("::WebVideoPlayerVO", 120, "\"videoUrl\":\"" + webUrl + "\""), "clip.mp4");
        List<String> playing = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Only players in the STARTED state count, so a player that was prepared but never
            // started does not satisfy the checks.
            if (player.getState() == ShadowMediaPlayer.State.STARTED) playing.add(player.getDataSource().toString());
        }
        errors.checkThat("the video widget plays its file", playing, hasItem(DataSource.toDataSource(clip).toString()));
        errors.checkThat("the web video plays the file it downloaded", playing, hasItem(DataSource.toDataSource(web).toString()));
        snap(root, "video");
    }

    /**
     * Resolves the cache manager's file for this name and registers it with ShadowMediaPlayer as
     * 4000 ms of media, so a player given that path can prepare and start. It returns the absolute
     * path, which the test then expects as a player's data source.
     */
    static String cached(String cacheName) {
        String path = AppContext.getInstance().getCacheManager().getCachedFile(cacheName).getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        return path;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn as a device draws
    public void webAndLiveWidgetsShow() throws Exception {
        queue.start();
        // The queue server answers key Q7 with number 42, the text waited for below.
        queue.serve("Q7", 42);
        AppContext.getInstance().getEnvConf().getPreferences().putString("signage.queue.server", queue.url());
        // With this preference false, the video widget's WebView loads a page that carries the
        // video id in its query, as the URL check below expects.
        AppContext.getInstance().getEnvConf().getPreferences().putBoolean("disableYoutubeHTML5", false);
        AppContext.getInstance().getEnvConf().getPreferences().putString("rollingTextRenderer", "LEGACY");
        // The embed widget plays this composite by its content key. The composite's only child is
        // the text waited for as "Inner text".
        backend.putComposite("inner-creative.cnt", 10, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":300,\"height\":60,"
                + "\"children\":[" + widget("::TextPlayerVO", 0, "\"text\":\"Inner text\"," + FORMAT) + "]}");
        View root = play(widget("::WebPagePlayerVO", 0, "\"url\":\"" + backend.baseUrl() + "page.html\"")
                + "," + widget("::PollsPlayerVO", 60, "\"url\":\"" + backend.baseUrl() + "poll.html\"")
                + "," + widget("::UstreamPlayerVO", 120, "\"channelId\":\"chan9\"")
                + "," + widget("::YouTubePlayerVO", 180, "\"videoId\":\"vid42\"")
                + "," + widget("::TickerPlayerVO", 240, "\"textEntries\":{\"entries\":[{\"title\":\"News\",\"text\":\"Rolling on\"}]},"
                        + "\"rollingTextFormat\":{\"speed\":2,\"direction\":\"left\",\"titleFormat\":{\"fontSize\":20},\"textFormat\":{\"fontSize\":20}}")
                + "," + widget("::QueuePlayerVO", 300, "\"queueKey\":\"Q7\"," + FORMAT)
                + "," + widget("::EmbedCreativePlayerVO", 300, "\"contentKey\":\"inner-creative.cnt\""));

        // The web page, poll, stream and video widgets are told apart by the URL each WebView last
        // loaded.
        List<String> urls = new ArrayList<>();
        collectUrls(root, urls);
        errors.checkThat(urls, hasItem(backend.baseUrl() + "page.html"));
        errors.checkThat(urls, hasItem(backend.baseUrl() + "poll.html"));
        // The stream's embed URL carries further query parameters, so only its prefix is matched.
        errors.checkThat(urls, hasItem(startsWith("http://www.ustream.tv/embed/chan9?")));
        errors.checkThat(urls, hasItem(endsWith("youtube.html?videoId=vid42")));
        errors.checkThat(waitText(root, "Rolling"), containsString("News"));
        errors.checkThat(waitText(root, "42"), is("42"));
        errors.checkThat(waitText(root, "Inner"), is("Inner text"));
        snap(root, "web");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as a device measures it
    public void aDownTickerTwoSlicesTallEndsAfterItsSlices() {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        StaticLayout layout = new StaticLayout("News\nRolling on", paint, 200, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // h is the full height of the two lines, measured at text size 20 with native graphics.
        int h = layout.getHeight();
        // slices of h pixels at y scale 2 are half the text tall
        SliceGenerator down = new SliceGenerator(false, true);
        down.init(layout, h, new PointF(1, 2), paint);
        TextSlice first = new TextSlice();
        // Generation starts at the line count, the end of the layout, with offset 0. Each later
        // call continues from the previous slice's nextTextStart and nextTextOffset.
        down.generate(first, layout.getLineCount(), 0);
        TextSlice second = new TextSlice();
        down.generate(second, first.nextTextStart, first.nextTextOffset);
        TextSlice third = new TextSlice();
        down.generate(third, second.nextTextStart, second.nextTextOffset);
        // With slice height h and y scale 2, each slice covers h/2 of text. The first slice is
        // shifted up by h/2 (for h = 50, -25) to show the lower half, and the second, at 0, shows
        // the upper half. The third finds no text left and marks the end with nextTextStart -1.
        assertEquals("the first slice shows the bottom of the text", -h / 2f, first.textOffsetY, 0.01f);
        assertEquals("the second shows its top", 0f, second.textOffsetY, 0.01f);
        assertEquals("the content ends", -1, third.nextTextStart);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTickerSwitchesWhenAskedRestartsAtItsStartAndFreesItsLocks() throws Exception {
        // Twelve copies of the phrase make a text far wider than the 200 px ticker.
        String text = String.join(" ", Collections.nCopies(12, "Rolling news"));
        CountDownLatch switcherStarting = new CountDownLatch(1);
        // The override holds the switcher thread at its init hook until the latch opens. If
        // interrupted there, it restores the interrupt flag and lets the thread go on.
        RollingTextBitmapRenderer ticker = new RollingTextBitmapRenderer(text, 200, 40, true, false, 50) {
            @Override
            public void onSwitcherThreadInit() {
                try {
                    switcherStarting.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        ticker.initialize(200, 40);
        // asked for before the switcher thread first waits
        ticker.sliceSwitcherThread.invokePipelineSwitch();
        switcherStarting.countDown();
        // After the switch has run, the first rendering slice no longer holds the first content.
        // waitFor allows 5000 ms for this.
        assertEquals("the switch runs", true, CompositePlayback.waitFor(() -> !ticker.slicePipeline.getRenderingSlices().get(0).isFirstContent(), 5000));

        // the same text again, applied at the cycle's restart
        ticker.updateText(text);
        // restartCycle must bring the pipeline back to the first-content slice, which the next
        // wait checks.
        ticker.restartCycle();
        assertEquals("the cycle starts from its first slice", true, CompositePlayback.waitFor(() -> ticker.slicePipeline.getRenderingSlices().get(0).isFirstContent(), 5000));

        // an interrupt while initialize waits for the update lock
        ticker.updateLock.lock();
        // initialize runs on its own thread so that it can block on updateLock, which the test
        // thread holds.
        Thread init = new Thread(() -> ticker.initialize(200, 40));
        init.start();
        // The test interrupts only once the thread is queued on updateLock, so the interrupt lands
        // on that wait itself and not on an earlier step.
        CompositePlayback.waitFor(() -> ticker.updateLock.hasQueuedThread(init), 5000);
        init.interrupt();
        init.join(5000);
        ticker.updateLock.unlock();
        // initLock must be free after the interrupted initialize ends. Otherwise it would stay
        // held by a finished thread and block every other thread that locks it.
        assertFalse("initialize gave back its lock", ticker.initLock.isLocked());
        ticker.destroy();
    }

    @Test
    public void socialTemplateRenderWidgetsShowTheFeedItem() throws Exception {
        String photo = photo("story.png", Color.RED);
        // The RSS item carries a media:content image pointing at story.png on the test backend,
        // which the photo render widget should show.
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<title>Feed</title><item><guid>s1</guid><title>Headline</title><description>Story text</description>"
                + "<pubDate>Mon, 14 Dec 2026 10:00:00 GMT</pubDate><media:content url=\"" + backend.baseUrl()
                + "PlayerBackend/creative/get/story.png\" medium=\"image\" type=\"image/png\"/></item></channel></rss>";
        // The feed is served as ordinary media, so the group fetches it through the backend's
        // creative path.
        backend.putMedia("feed.xml", rss.getBytes(StandardCharsets.UTF_8), "application/rss+xml");
        View root = play(widget("::RssGroupPlayerVO", 0, "\"width\":640,\"height\":360,"
                + "\"url\":\"" + backend.baseUrl() + "PlayerBackend/creative/get/feed.xml\",\"children\":["
                + widget("...render::TextRenderPlayerVO", 0, "\"renderId\":\"SocialMessage\"," + FORMAT)
                + "," + widget("...render::DateRenderPlayerVO", 60, "\"renderId\":\"SocialDate\",\"text\":\"'on' yyyy-MM-dd\","
                        + "\"timeZoneData\":{\"name\":\"UTC\"}," + FORMAT)
                + "," + widget("...render::PhotoRenderPlayerVO", 120, "\"renderId\":\"SocialPhoto\"") + "]"));
        errors.checkThat(waitText(root, "Story"), is("Story text"));
        errors.checkThat(waitText(root, "on 2026"), is("on 2026-12-14"));
        errors.checkThat("the item's photo", waitShows(root, Color.RED), is(true));
        snap(root, "social-template");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn as a device draws
    public void touchActionsRun() throws Exception {
        String hook = backend.baseUrl() + "hook?from=touch";
        String popupUrl = backend.baseUrl() + "popup.html";
        // Takes the digits between the last colon and the closing slash of the base URL. For
        // example, a base ending in :8080/ yields 8080.
        int port = Integer.parseInt(backend.baseUrl().replaceAll(".*:(\\d+)/", "$1"));
        View root = play(widget("::TouchPlayerVO", 60, "\"action\":\"httpRequest\",\"httpRequest\":{\"url\":\"" + hook + "\"}")
                + "," + widget("::TouchPlayerVO", 120, "\"action\":\"sendEvent\",\"event\":{\"playerIps\":[\"https://127.0.0.1\"],"
                        + "\"playerPort\":\"" + port + "\",\"eventName\":\"DOOR\"}")
                + "," + widget("::TouchPlayerVO", 180, "\"action\":\"openApplication\",\"application\":{\"applicationName\":\""
                        + RuntimeEnvironment.getApplication().getPackageName() + "\",\"additionalParameters\":[{\"key\":\"from\",\"value\":\"touch\"}]}")
                + "," + widget("::TouchPlayerVO", 240, "\"action\":\"openWebpage\",\"webPopup\":{\"url\":\"" + popupUrl + "\","
                        + "\"titleBar\":{\"caption\":\"Menu card\",\"closeButton\":true}}"));
        // Touch listeners may appear only after later looper work. The lookup therefore repeats,
        // idling the looper, until four targets appear or ten seconds pass.
        List<View> targets = touchTargets(root);
        for (long end = System.currentTimeMillis() + 10000; targets.size() < 4 && System.currentTimeMillis() < end; targets = touchTargets(root)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        errors.checkThat("one touch target a touch widget", targets.size(), is(4));

        // The targets are sorted by screen top, so their order follows the widgets' tops: 60, 120,
        // 180, then 240.
        tap(targets.get(0));
        errors.checkThat("the HTTP request", waitRequest("/hook"), is("GET /hook?from=touch"));
        tap(targets.get(1));
        errors.checkThat("the event to the other player", waitRequest("/event"), startsWith("POST /event"));
        tap(targets.get(2));
        // The application action should start an activity in this app's own package, with the
        // "from" extra built from additionalParameters. The activity shadow records that start.
        Intent started = Shadows.shadowOf(viewer.get()).getNextStartedActivity();
        errors.checkThat("the application opened", started != null ? started.getComponent() + " " + started.getStringExtra("from") : null,
                startsWith("ComponentInfo{" + RuntimeEnvironment.getApplication().getPackageName()));
        errors.checkThat("with the extra", started != null ? started.getStringExtra("from") : null, is("touch"));
        tap(targets.get(3));
        // The web popup shows its title-bar caption as text and loads its URL into a WebView.
        errors.checkThat(waitText(root, "Menu card"), is("Menu card"));
        List<String> urls = new ArrayList<>();
        collectUrls(root, urls);
        errors.checkThat(urls, hasItem(popupUrl));
        snap(root, "touch");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn as a device draws
    public void anEventShowsTheItemPopupWithItsSounds() throws Exception {
        // A 64-byte file of zeros. The shadow player reads only the 500 ms of media info
        // registered for its path.
        File sound = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chime.mp3");
        Files.write(sound.toPath(), new byte[64]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects the players created from here on, so exactly one player means the event's sound
        // was played once.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        backend.putComposite("popup.cnt", 10, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":300,\"height\":60,"
                + "\"children\":[" + widget("::TextPlayerVO", 0, "\"text\":\"Popup offer\"," + FORMAT) + "]}");
        // The popup composite is added to the screen's playlist after w.cnt and is flagged to play
        // only on the OFFER event.
        ContentBackendStandIn.Item popup = new ContentBackendStandIn.Item("popup.cnt", 10);
        popup.type = "popup";
        popup.playOnlyOnEvent = true;
        popup.eventTypes.add("OFFER");
        // The popup covers the middle half of the screen in percent units. Its background 65280,
        // read as RGB, is pure green, which waitShows looks for.
        popup.config = "{\"popupConfig\":{\"position\":{\"units\":\"percent\",\"left\":25,\"top\":25,\"width\":50,\"height\":50},"
                + "\"backgroundFill\":{\"color\":65280,\"alpha\":1},\"animationType\":\"fadeIn\"}}";
        View root = play(widget("::TextPlayerVO", 0, "\"text\":\"Main\"," + FORMAT), popup);

        // as the local web server hands on an event with its properties
        AppContext.getInstance().getRemoteEventPropertiesStore().onRemoteEventReceived(
                Collections.<String, Object>singletonMap("sounds", "[\"" + sound.getPath() + "\"]"));
        EventsHandler.getInstance().onEvent(Collections.singletonList("OFFER"));

        errors.checkThat(waitText(root, "Popup"), is("Popup offer"));
        errors.checkThat("the popup's background", waitShows(root, Color.GREEN), is(true));
        errors.checkThat("the sound service plays the event's sound", players.size(), is(1));
        if (!players.isEmpty()) errors.checkThat(Shadows.shadowOf(players.get(0)).getState(), is(ShadowMediaPlayer.State.STARTED));
        snap(root, "popup");
    }

    /** The views that take touches, top to bottom. */
    public static List<View> touchTargets(View root) {
        List<View> found = new ArrayList<>();
        collectTouchTargets(root, found);
        // Zero-height views are dropped first, and then only the views of the least remaining
        // height are kept, so taller views that also have a touch listener fall out. If no views
        // are found, least stays at MAX_VALUE and the list comes back empty.
        int least = Integer.MAX_VALUE;
        found.removeIf(view -> view.getHeight() == 0);
        for (View view : found) least = Math.min(least, view.getHeight());
        List<View> targets = new ArrayList<>();
        for (View view : found) if (view.getHeight() == least) targets.add(view);
        // Sorted by screen top, so callers can index the targets in layout order.
        targets.sort((a, b) -> Integer.compare(top(a), top(b)));
        return targets;
    }

    private static void collectTouchTargets(View view, List<View> found) {
        // The listener is read through the Robolectric shadow, because View has no public getter
        // for it.
        if (Shadows.shadowOf(view).getOnTouchListener() != null) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTouchTargets(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private static int top(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    public static void tap(View view) {
        // Sends only an ACTION_DOWN event, with no ACTION_UP, at the view's centre. It then idles
        // the looper for 100 ms so that work posted by the touch runs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Waits for a request to the backend stand-in under this path, and returns it as "METHOD path?query". */
    String waitRequest(String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls the backend's request log for up to ten seconds, idling the looper between checks.
        while (backend.requests(path).isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Returns null on timeout. Otherwise it returns the first request under the path, adding
        // ?query only when the backend recorded a query.
        if (backend.requests(path).isEmpty()) return null;
        ContentBackendStandIn.Request request = backend.requests(path).get(0);
        return request.method + " " + request.path + (request.query != null ? "?" + request.query : "");
    }

    /** A photo of one colour on the stand-in, and the media fields of a widget that shows it. */
    String photo(String key, int color) {
        byte[] png = PlayScreenTest.png(color);
        backend.putMedia(key, png, "image/png");
        // dataSize is the PNG's byte length, the same bytes stored on the backend.
        return "\"mediaKey\":\"" + key + "\",\"dataSize\":" + png.length;
    }

    static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    static void collectUrls(View view, List<String> urls) {
        // Records the URL last loaded into each WebView, in depth-first tree order.
        if (view instanceof WebView) urls.add(Shadows.shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectUrls(((ViewGroup) view).getChildAt(i), urls);
        }
    }

    /** Runs the looper until a visible text has this part, and returns that text (null if none came). */
    static String waitText(View root, String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass collects into a throwaway list. Only after the timeout is the tree walked
            // once more to gather every visible text.
            String found = find(root, part, new ArrayList<>());
            if (found != null) return found;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        List<String> all = new ArrayList<>();
        find(root, part, all);
        // On timeout this returns a message listing all visible texts, so a failed is or
        // containsString match prints what was on screen.
        return "no text with '" + part + "' in " + all;
    }

    /** Runs the looper until the drawn screen has a pixel of this colour. */
    boolean waitShows(View root, int color) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Redraws on every pass, so shows scans the current frame and not the one drawn in
            // play.
            draw(root);
            if (shows(root, color)) return true;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the looper until an image view shows a picture of this colour. */
    static boolean waitImage(View root, int color) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<View> images = new ArrayList<>();
            collect(root, ImageView.class, images);
            for (View image : images) {
                Drawable drawable = ((ImageView) image).getDrawable();
                // Only visible image views with a bitmap count, and only the top-left pixel is
                // compared, which is enough for the single-colour test images.
                if (image.getVisibility() == View.VISIBLE && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                        && ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) == color) return true;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return false;
    }

    /** The fill colours of the shapes on screen. */
    static List<Integer> shapeColors(View view) {
        List<Integer> colors = new ArrayList<>();
        // Only ShapeDrawable backgrounds count, and their paint colour is taken as the fill.
        if (view.getBackground() instanceof ShapeDrawable) colors.add(((ShapeDrawable) view.getBackground()).getPaint().getColor());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) colors.addAll(shapeColors(((ViewGroup) view).getChildAt(i)));
        }
        return colors;
    }

    void draw(View root) {
        // The bitmap is at least 1×1, because createBitmap rejects a zero width or height, as it
        // would get from a root not yet laid out.
        shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
    }

    /**
     * Writes the screen as played to target/widget-<family>.png. The host draws no frames, so a
     * transition's fade would stay at its first frame in the picture: it is ended first.
     */
    static void snap(View root, String family) throws Exception {
        endAnimations(root);
        PlayerStart.writePng(root, new File("target/widget-" + family + ".png"));
    }

    public static void endAnimations(View view) {
        if (view.getAnimation() != null) view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    static String widget(String objectType, int top, String fields) {
        // Adds a 300×60 size unless the fields begin with width. The RSS group in the social test
        // does this to set its own 640×360.
        String size = fields.startsWith("\"width\"") ? "" : "\"width\":300,\"height\":60,";
        // Every widget sits at left 0; only its top varies.
        return "{\"objectType\":\"" + objectType + "\",\"left\":0,\"top\":" + top + "," + size + fields + "}";
    }

    static String base64(String text) {
        // Encodes the UTF-8 bytes in standard base64, as used for the TextFlow markup field.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Plays a screen of one composite with these widgets and returns the screen's root view once it started. */
    View play(String children, String... media) throws Exception {
        // Plays with no extra playlist item.
        return play(children, null, media);
    }

    View play(String children, ContentBackendStandIn.Item extra, String... media) throws Exception {
        // Stores the composite as w.cnt with duration 30 and the named media keys. It is the
        // screen's only item unless extra is given.
        backend.putComposite("w.cnt", 30, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,"
                + "\"children\":[" + children + "]}", media);
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("W1", "Widgets");
        screen.playlist("PL1").item("w.cnt", 30);
        // The extra item joins the first playlist, after w.cnt.
        if (extra != null) screen.playlists.get(0).items.add(extra);
        backend.putScreen(screen);
        // Set before the activity is built, so the viewer loads this screen.
        AppContext.sharedStore().setScreenKey("W1");
        viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        // Waits up to 40 s for the first item start and requires that item to be w.cnt.
        assertEquals("w.cnt", PlayScreenTest.waitForStart(viewer.get(), started, 1, 40000));
        // Another 500 ms of looper time lets the widgets lay out and post their first content
        // before the first draw.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View root = viewer.get().getWindow().getDecorView();
        // Draws once here, so shows has a bitmap even when it is called without waitShows.
        draw(root);
        return root;
    }

    /** Whether the screen, as drawn when the item started, has a pixel of this colour. */
    boolean shows(View root, int color) {
        // Scans every pixel, row by row, and stops at the first exact ARGB match, so anti-aliased
        // edges of another shade do not count.
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if (shot.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    /**
     * Asserts at once, without waiting, that a visible text containing part exists, and lists all
     * visible texts if none does.
     */
    static String text(View root, String part) {
        List<String> all = new ArrayList<>();
        String found = find(root, part, all);
        assertNotNull("no text with '" + part + "' in " + all, found);
        return found;
    }

    private static String find(View view, String part, List<String> all) {
        // Only visible TextViews count. Their texts go into all in tree order, and the first one
        // containing part is returned, depth first.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            String text = ((TextView) view).getText().toString();
            all.add(text);
            if (text.contains(part)) return text;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = find(((ViewGroup) view).getChildAt(i), part, all);
                // A match in any child ends the walk at once, so later siblings are not added to
                // all.
                if (found != null) return found;
            }
        }
        return null;
    }
}
