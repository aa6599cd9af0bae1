/*
 * Feeds fixed JSON answers straight into the parsers of FacebookGraph and InstagramApi, without
 * any network, and checks the lists of ISocialData they return. The album test checks that photos
 * from several albums are merged, ordered newest first and cut to the limit; the Instagram test
 * checks filtering by media type and tag. The error test checks that an "nverror" answer becomes a
 * FacebookServerException with a message for the user.
 */
package com.evbetia.player.model.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.model.widget.instagram.InstagramApi;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

/** The social proxy answers as the widgets read them: newest first, limits, skipped kinds, errors. */
public class SocialParsingTest {

    @Test
    public void albumPhotosNewestFirstWithinTheLimit() {
        String json = "{\"a1\":{\"photos\":{\"data\":["
                + "{\"id\":\"p1\",\"source\":\"http://x/1.jpg\",\"created_time\":\"2026-12-01T10:00:00+0000\",\"from\":{\"id\":\"u\"}},"
                + "{\"id\":\"p2\",\"source\":\"http://x/2.jpg\",\"name\":\"Staff\",\"created_time\":\"2026-12-03T10:00:00+0000\"}]}},"
                + "\"a2\":{\"photos\":{\"data\":[{\"id\":\"p3\",\"source\":\"http://x/3.jpg\",\"created_time\":\"2026-12-02T10:00:00+0000\"}]}}}";
        // The photos of both albums are merged and sorted newest first before the limit of 2 is
        // applied, so p2 and p3 are kept and the oldest, p1, is dropped.
        List<ISocialData> photos = FacebookGraph.parseAlbumPhotoMediaResults(new StringReader(json), 2, null);
        assertEquals(2, photos.size());
        assertEquals("p2", photos.get(0).getId());
        // The photo's "name" field becomes its text.
        assertEquals("Staff", photos.get(0).getText());
        assertEquals("p3", photos.get(1).getId());
    }

    @Test
    public void aProxyErrorOfALostLoginAsksToLogInAgain() {
        try {
            // This error answer is turned into a FacebookServerException whose message asks the
            // user to log in again.
            FacebookGraph.parseAlbumPhotoMediaResults(new StringReader("{\"nverror\":\"graph error 400: token\"}"), 5, null);
            fail();
        } catch (FacebookGraph.FacebookServerException e) {
            assertEquals("invalid Facebook login, please login in Studio widget", e.getMessage());
        }
    }

    @Test
    public void instagramKeepsImagesAndVideosOfTheTag() {
        String json = "{\"data\":["
                + "{\"id\":\"i1\",\"media_type\":\"IMAGE\",\"media_url\":\"http://x/1.jpg\",\"timestamp\":\"2026-12-01T10:00:00+0000\",\"username\":\"b\",\"tags\":[\"soup\"]},"
                + "{\"id\":\"i2\",\"media_type\":\"CAROUSEL_ALBUM\",\"media_url\":\"http://x/2.jpg\",\"timestamp\":\"2026-12-02T10:00:00+0000\",\"tags\":[\"soup\"]},"
                + "{\"id\":\"i3\",\"media_type\":\"VIDEO\",\"media_url\":\"http://x/3.mp4\",\"timestamp\":\"2026-12-03T10:00:00+0000\",\"tags\":[\"soup\"]},"
                + "{\"id\":\"i4\",\"media_type\":\"IMAGE\",\"media_url\":\"http://x/4.jpg\",\"timestamp\":\"2026-12-04T10:00:00+0000\",\"tags\":[\"bread\"]}]}";
        // With the tag "soup" the carousel album i2 and the "bread" post i4 are left out, so only
        // the video i3 and image i1 remain, newest first.
        List<ISocialData> posts = new InstagramApi(null, null).parseResults(json, 10, 0L, "soup");
        assertEquals(2, posts.size());
        assertEquals("i3", posts.get(0).getId());
        assertEquals(MediaType.video, posts.get(0).getMediaType());
        assertEquals("i1", posts.get(1).getId());
        // Without a tag only the carousel is dropped, leaving i1, i3 and i4.
        assertTrue(new InstagramApi(null, null).parseResults(json, 10, 0L, null).size() == 3);
    }
}
