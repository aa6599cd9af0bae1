/*
 * Plays a composite holding a Facebook album, an Instagram and a Yammer widget, and checks that
 * each one fetches its posts from the social proxy and then loads or shows what they point to.
 * FeedStandIn serves the image files, SocialProxyStandIn answers the proxy requests under the
 * backend's "/PlayerBackend/social/" path and records them, and CompositePlayback runs the player.
 * The test registers posts, users and files first, plays the widgets, and then waits on widget
 * state, on requests to the file server, on recorded proxy queries and on the text on screen.
 */
package com.evbetia.player.model.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.stubs.feeds.FeedStandIn;
import com.evbetia.stubs.feeds.SocialProxyStandIn;
import com.evbetia.stubs.feeds.SocialProxyStandIn.Post;

import java.time.Instant;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Facebook album, Instagram and Yammer widgets show the posts of the app server's social proxy. */
@RunWith(RobolectricTestRunner.class)
public class SocialWidgetsTest {

    private final CompositePlayback playback = new CompositePlayback();
    private final FeedStandIn files = new FeedStandIn();
    private final SocialProxyStandIn social = new SocialProxyStandIn();

    @Before
    public void start() throws Exception {
        playback.start();
        files.start();
        // Proxy requests reaching the backend under this path are answered by the social proxy
        // object, whose recorded requests the test reads below.
        playback.backend.route("/PlayerBackend/social/", social);
    }

    @After
    public void stop() {
        playback.stop();
        files.stop();
    }

    @Test
    public void albumInstagramAndYammerShowTheProxyPosts() throws Exception {
        Instant now = Instant.now();
        // Token expiry in epoch seconds, an hour after now.
        long expires = now.getEpochSecond() + 3600;
        files.putFile("fb1.png", PlayScreenTest.png(Color.BLUE), "image/png");
        files.putFile("fb2.png", PlayScreenTest.png(Color.GREEN), "image/png");
        files.putFile("ig1.png", PlayScreenTest.png(Color.YELLOW), "image/png");
        social.facebookPhoto("a1", new Post("p1", "Opening", now.minusSeconds(600), files.url("fb1.png")));
        social.facebookPhoto("a1", new Post("p2", "Staff", now.minusSeconds(300), files.url("fb2.png")));
        Post ig = social.instagramPost(new Post("i1", "Fresh bread", now.minusSeconds(60), files.url("ig1.png")));
        ig.userName = "bakery";
        social.yammerUser("u7", "Ann Lee");
        Post message = social.yammerMessage(new Post("m1", "Town hall at noon", now.minusSeconds(30), "https://www.yammer.com/files/hall.png"));
        // The message's kind is set to the id given to yammerUser above.
        message.kind = "u7";
        // The message's image is registered with the proxy under its own URL, so it must be
        // fetched through the proxy rather than directly.
        social.putYammerFile("https://www.yammer.com/files/hall.png", PlayScreenTest.png(Color.RED));

        playback.play("{\"objectType\":\"...facebook::FacebookAlbumPlayerVO\",\"width\":200,\"height\":150,"
                        + "\"tokenData\":{\"userId\":\"fu\",\"appId\":\"app\",\"token\":\"fbtok\",\"expireTime\":" + expires + "},"
                        + "\"albumData\":{\"albumIds\":[\"a1\"],\"limit\":5,\"itemDuration\":5}}",
                "{\"objectType\":\"...instagram::InstagramPlayerVO\",\"left\":220,\"width\":200,\"height\":150,\"userId\":\"iu\","
                        + "\"tokenData\":{\"userId\":\"iu\",\"userName\":\"bakery\",\"appId\":\"app\",\"token\":\"igtok\",\"expireTime\":" + expires + "}}",
                "{\"objectType\":\"...yammer::YammerGroupPlayerVO\",\"top\":180,\"width\":640,\"height\":180,\"type\":\"messages\","
                        + "\"tokenData\":{\"userId\":\"yu\",\"userName\":\"Ann\",\"token\":\"ytok\"},\"children\":["
                        + "{\"objectType\":\"...render::TextRenderPlayerVO\",\"renderId\":\"SocialMessage\",\"textFormat\":{\"fontSize\":20},\"width\":400,\"height\":60},"
                        + "{\"objectType\":\"...render::PhotoRenderPlayerVO\",\"renderId\":\"SocialPhoto\",\"top\":60,\"width\":200,\"height\":120}]}");

        FacebookAlbumWidgetModel album = playback.widget(FacebookAlbumWidgetModel.class);
        // Waits until both album photos are in the media list and loading has finished, returning
        // a copy of the items or null on timeout.
        List<WidgetModel<?>> photos = CompositePlayback.waitFor(() -> album.getMedia() != null && album.getMedia().copyItems().size() == 2
                && album.isLoadingElementsFinished() ? album.getMedia().copyItems() : null, 20000);
        assertNotNull("the album's photos", photos);
        assertFalse(files.requests("fb2.png").isEmpty());
        // The album request must carry the album id, the Facebook token and the user id from the
        // widget's token data.
        String albumQuery = social.requests.stream().filter(r -> r.contains("/facebook/albumPhotos")).findFirst().get();
        assertTrue(albumQuery, albumQuery.contains("albumIds=a1") && albumQuery.contains("atk=fbtok") && albumQuery.contains("userId=fu"));

        InstagramWidgetModel instagram = playback.widget(InstagramWidgetModel.class);
        // waitFor gets a Boolean here; false keeps it waiting, and a timeout returns false, which
        // assertNotNull lets pass, so the request check below is what fails in that case.
        assertNotNull("the Instagram photo", CompositePlayback.waitFor(() -> instagram.getMedia() != null
                && instagram.getMedia().copyItems().size() == 1 && instagram.isLoadingElementsFinished(), 20000));
        assertFalse(files.requests("ig1.png").isEmpty());

        // The message text appearing anywhere on screen proves that the Yammer widget rendered it.
        assertNotNull("the Yammer message", CompositePlayback.waitFor(() -> playback.text("Town hall at noon"), 20000));
        assertNotNull("its photo through the proxy", CompositePlayback.waitFor(() -> social.requests.stream()
                .filter(r -> r.contains("/yammer/media?burl=")).findFirst().orElse(null), 20000));
        // By now the messages query should be recorded already, so only a short wait of one second
        // is given.
        assertEquals(Boolean.TRUE, CompositePlayback.waitFor(() -> social.requests.stream().anyMatch(r -> r.contains("/yammer/messages?messageType=messages")), 1000));
    }
}
