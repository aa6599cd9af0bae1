/*
 * Plays a screen with the Pricer integration on, and checks that the items of the player's label
 * end up in the "pricerData" event property. One path reads them from the Pricer server and the
 * other from its in-store service, which also yields a poster URL. The setup seeds three items on
 * two labels, points the integration host at the local Pricer server with its credentials, and
 * picks label L1 as the content-params key. pricerData pumps the main looper until the poll has
 * stored its result, then tears the player down.
 */
package com.evbetia.player.app.event.pricer;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.evbetia.stubs.events.PricerStandIn;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The items of the player's label, from the Pricer server or its in-store SOAP service, become screen properties. */
@RunWith(RobolectricTestRunner.class)
public class PricerIntegrationTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    private final PricerStandIn pricer = new PricerStandIn("shop", "secret");
    private final IPropertyStore prefs = AppContext.sharedStore().getEnvConf().getPreferences();

    @Before
    public void start() throws Exception {
        backend.start();
        pricer.start();
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
        // The last argument decides the key that the item gets in pricerData: I1 with 2 lands
        // under "2" and I2 with 1 under "1". I3 sits on L2 and must be left out.
        pricer.add(new PricerStandIn.Item("I1", "Apples", "249", "L1", 2));
        pricer.add(new PricerStandIn.Item("I2", "Pears", "199", "L1", 1));
        pricer.add(new PricerStandIn.Item("I3", "Plums", "99", "L2", 1));
        prefs.putBoolean(SharedStore.PREF_USE_PRICER_INTEGRATION, true);
        // The user-info part of the URL carries the credentials that the Pricer server was created
        // with.
        prefs.putString(SharedStore.PREF_PRICER_INTEGRATION_HOST, "http://shop:secret@" + pricer.hostPort());
        // L1 is the label whose items are asked for.
        AppContext.sharedStore().setContentParamsKey("L1");
    }

    @After
    public void stop() {
        pricer.stop();
        backend.stop();
    }

    @Test
    public void serverItemsOfTheLabelLandInTheProperties() throws Exception {
        prefs.putBoolean(SharedStore.PREF_USE_PRICER_SERVER_INTEGRATION, true);
        Map<?, ?> data = pricerData(startPlayer());
        assertEquals("I2", ((Map<?, ?>) data.get("1")).get("itemId"));
        assertEquals("249", ((Map<?, ?>) data.get("2")).get("price"));
        // Only I1 and I2 carry L1, so exactly two entries are expected.
        assertEquals("only the label's items", 2, data.size());
    }

    @Test
    public void posterItemsFromTheInStoreServiceLandInTheProperties() throws Exception {
        prefs.putBoolean(SharedStore.PREF_USE_PRICER_LOCAL_INTEGRATION, true);
        ActivityController<ViewerActivity> viewer = startPlayer();
        Map<?, ?> data = pricerData(viewer);
        Map<?, ?> first = (Map<?, ?>) data.get("1");
        assertEquals("Pears", ((Map<?, ?>) first.get("name")).get("value"));
        // Pears at 199 cents splits into an amount of 1 and a remainder of 99 under
        // divisbilityAmount.
        assertEquals("prices in cents become amounts", "1", ((Map<?, ?>) first.get("price")).get("amount"));
        assertEquals("99", ((Map<?, ?>) first.get("price")).get("divisbilityAmount"));
        assertEquals("I1", ((Map<?, ?>) data.get("2")).get("itemId"));
        // The in-store path also stores a poster URL, built from the same host with the label as
        // posterId.
        assertEquals("http://shop:secret@" + pricer.hostPort() + "/WebInstoreUI/control/posterDesign/view?posterId=L1",
                AppContext.getInstance().getRemoteEventPropertiesStore().getEventProperties().get("posterHtml"));
    }

    private ActivityController<ViewerActivity> startPlayer() {
        // The screen key is set before the activity is built.
        AppContext.sharedStore().setScreenKey("NONE");
        return Robolectric.buildActivity(ViewerActivity.class).setup();
    }

    /** Runs until the pricer poll has stored its data. */
    private static Map<?, ?> pricerData(ActivityController<ViewerActivity> viewer) throws InterruptedException {
        // Polls for up to 20 s. If the time runs out, data stays null and the null is returned, so
        // the caller's assertions fail.
        long end = System.currentTimeMillis() + 20000;
        Object data = null;
        while (data == null && System.currentTimeMillis() < end) {
            // The poll is scheduled on the main looper, which Robolectric runs only when it is
            // idled.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            data = AppContext.getInstance().getRemoteEventPropertiesStore().getEventProperties().get("pricerData");
        }
        // The viewer is torn down before returning, so its poll stops before @After stops the
        // servers.
        viewer.pause().stop().destroy();
        return (Map<?, ?>) data;
    }
}
