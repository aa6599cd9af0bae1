/*
 * Tests the custom API polling path. The test stores one custom API setting in the preferences
 * repository before the viewer starts, then plays an event screen whose items wait for "cold" and
 * "hot". It changes the API's answer and waits for the hot item to start. It then checks that the
 * @customapi tree in the presenter's model holds the new answer under the setting's property key,
 * and that the request carried the screen-key header.
 */
package com.evbetia.player.app.service.settings.api;

import static com.evbetia.player.app.event.EventRoutingTest.playEventScreen;
import static com.evbetia.player.app.event.EventRoutingTest.waitForItem;
import static org.junit.Assert.assertEquals;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel;
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.events.CustomApiStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A configured API is polled with the player's headers; its answer fills @customapi and fires its event. */
@RunWith(RobolectricTestRunner.class)
public class CustomApiPollingTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    private final CustomApiStandIn api = new CustomApiStandIn();

    @Before
    public void start() throws Exception {
        backend.start();
        api.start();
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stop() {
        api.stop();
        backend.stop();
    }

    @Test
    public void theAnswerFillsTheTreeAndFiresTheEvent() throws Exception {
        // The first answer is served from the start; the one put after the viewer starts replaces
        // it.
        api.put("/weather", "{\"temp\":31,\"sky\":\"clear\"}");
        CustomApiSettingModel setting = new CustomApiSettingModel();
        setting.setName("Weather");
        setting.setUrl("http://" + api.hostPort() + "/weather");
        setting.setRequestType("GET");
        setting.setPropertyKey("weather");
        // A refresh interval of 1 makes the changed answer arrive within the wait below.
        setting.setRefreshInterval(1);
        setting.setSendEventOnResponse(true);
        // Each response fires the event "hot", which is what starts c.png.
        setting.setEventName("hot");
        // The setting is saved before the viewer is built, so the player has it when it starts.
        new CustomApiSettingsRepository(AppContext.sharedStore().getEnvConf().getPreferences()).add(setting);

        ActivityController<ViewerActivity> viewer = playEventScreen(backend, "cold", "hot");
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        api.put("/weather", "{\"temp\":35,\"sky\":\"sunny\"}");

        // waitForItem returns whichever of c.png and b.png starts first. The message lists the
        // recorded requests, to show whether polling happened at all.
        assertEquals("polls: " + api.requests, "c.png", waitForItem(started, "c.png", "b.png"));
        ValueTree tree = viewer.get().getCurrentPlayerPresenter().getModel().getContentParameters().get("@customapi");
        // The tree nests the property key "weather" over the JSON fields; "sunny" shows the second
        // answer was read, not the first.
        assertEquals("sunny", tree.getChild("weather").getChild("sky").getStringValue());
        // The header carries EV, the key of the screen the player is playing.
        assertEquals("EV", api.lastHeaders.getFirst("screen-key"));
        viewer.pause().stop().destroy();
    }
}
