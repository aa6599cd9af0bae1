/*
 * Tests the serial events path end to end under Robolectric. A local content backend serves a
 * screen whose playlist holds a touch composite and two images that play only on events, and the
 * preferences choose one of two shadow USB devices by vendor and product id. Once the viewer
 * plays, the test reaches into the SerialEventsManager singleton by reflection to get the shadow
 * connection. It taps the touch widget and reads the bytes the player wrote, then writes lines
 * into the connection and waits for the matching items to start. A second test shows that with no
 * ids set, no port is opened even though a matching device is attached.
 */
package com.evbetia.player.app.serialevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.View;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.event.EventRoutingTest;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.ui.widget.LocalWidgetsTest;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The USB serial device that the settings name fires events with its lines and takes the touch widget's commands. */
@RunWith(RobolectricTestRunner.class)
public class SerialEventsTest {

    private final ContentBackendStandIn backend = new ContentBackendStandIn();
    private ActivityController<ViewerActivity> viewer;

    @Before
    public void startBackend() throws Exception {
        // The manager is cleared both before and after each test, so whichever order the tests run
        // in, getInstance builds a fresh one.
        forgetManager();
        backend.start();
        // Both profile URLs point at the local backend, so the viewer loads its screen, playlist
        // and media from it.
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
    }

    @After
    public void stop() throws Exception {
        // Walks the activity down its lifecycle before the backend it talks to is stopped.
        if (viewer != null) viewer.pause().stop().destroy();
        backend.stop();
        forgetManager();
    }

    /** The manager is one a process, and keeps the store and device it found: each test's app starts with none. */
    private static void forgetManager() throws Exception {
        // The field name must match the private static field exactly; a rename fails here with
        // NoSuchFieldException.
        Field instance = SerialEventsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The owner argument is null because the field is static.
        instance.set(null, null);
    }

    @Test
    public void linesFromTheDeviceFireTheirEventsAndTheTouchCommandReachesIt() throws Exception {
        // The ids are stored as decimal strings: "" + 0x1a86 gives "6790" and "" + 0x7523 gives
        // "29987".
        AppContext.getInstance().getEnvConf().getPreferences().putString(SharedStore.PREF_SERIAL_EVENTS_VENDOR_ID, "" + 0x1a86);
        AppContext.getInstance().getEnvConf().getPreferences().putString(SharedStore.PREF_SERIAL_EVENTS_PRODUCT_ID, "" + 0x7523);
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // A device with other ids is attached first, so the test only passes if the manager
        // chooses by the stored ids rather than taking the first device. The true argument grants
        // permission for the device.
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x067b, 0x2303), true); // not the one named
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1a86, 0x7523), true);

        backend.putMedia("b.png", PlayScreenTest.png(Color.RED), "image/png");
        backend.putMedia("c.png", PlayScreenTest.png(Color.GREEN), "image/png");
        // A 640x360 root with one 300x60 touch widget at its top left, whose action sends the "LED
        // ON" command through the SERIAL_EVENT application.
        backend.putComposite("touch.cnt", 60, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,\"children\":[{"
                + "\"objectType\":\"::TouchPlayerVO\",\"left\":0,\"top\":0,\"width\":300,\"height\":60,\"action\":\"openApplication\","
                + "\"application\":{\"applicationName\":\"SERIAL_EVENT\",\"additionalParameters\":[{\"key\":\"command\",\"value\":\"LED ON\"}]}}]}");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("SE", "Serial");
        ContentBackendStandIn.Playlist playlist = screen.playlist("PL1");
        // touch.cnt plays for 60 s and holds the screen while the two event items wait.
        playlist.item("touch.cnt", 60);
        for (String key : new String[]{"b.png", "c.png"}) {
            ContentBackendStandIn.Item item = playlist.item(key, 2);
            item.playOnlyOnEvent = true;
            // b.png is given the event type DOOR and c.png the event type LIGHT, and both are
            // marked to play only when their event fires.
            item.eventTypes.add(key.equals("b.png") ? "DOOR" : "LIGHT");
        }
        backend.putScreen(screen);
        // The screen key must be stored before the activity is built, because setup is when the
        // viewer loads its screen.
        AppContext.sharedStore().setScreenKey("SE");
        viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        // Waits up to 20000 ms for the first item to start, which must be the touch composite.
        assertEquals("touch.cnt", PlayScreenTest.waitForStart(viewer.get(), started, 1, 20000));

        // the device's end of the connection that the player opened
        Object port = field(SerialEventsManager.getInstance(viewer.get()), "usbSerialPort");
        // The port and its connection are private fields. The shadow connection's outgoing stream
        // holds what the player wrote, and its incoming data is what the player reads.
        ShadowUsbDeviceConnection device = Shadow.extract((UsbDeviceConnection) field(port, "connection"));

        View root = viewer.get().getWindow().getDecorView();
        List<View> targets = LocalWidgetsTest.touchTargets(root);
        // The widget's view appears asynchronously. Each pass runs 100 ms of main looper time plus
        // a real 50 ms sleep, then looks for touch targets again, for up to 10 s. If none appear,
        // targets.get(0) throws.
        for (long end = System.currentTimeMillis() + 10000; targets.isEmpty() && System.currentTimeMillis() < end; targets = LocalWidgetsTest.touchTargets(root)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        LocalWidgetsTest.tap(targets.get(0));
        // Exactly 8 bytes are read: the 6 characters of "LED ON" plus CR and LF.
        assertEquals("the touch widget's command, then a line end", "LED ON\r\n", read(device.getOutgoingDataStream(), 8));

        // the line comes in pieces; only a whole line fires
        device.writeIncomingData("DO".getBytes(StandardCharsets.US_ASCII));
        device.writeIncomingData("OR\r\n".getBytes(StandardCharsets.US_ASCII));
        // waitForItem returns whichever of the two names starts first, so a wrong event routing
        // would return c.png.
        assertEquals("b.png", EventRoutingTest.waitForItem(started, "b.png", "c.png"));
        // Runs 3 s of main looper time, past b.png's 2 s duration, before the second event is
        // sent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The text inside the brackets is LIGHT, which is the event type c.png waits for.
        device.writeIncomingData("[LIGHT] on\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("a bracketed line fires the text in its brackets", "c.png", EventRoutingTest.waitForItem(started, "c.png", "b.png"));
    }

    @Test
    public void withNoIdsSetAKnownAdapterIsNotUsedAndTheViewerPlays() throws Exception {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The same device with matching ids and permission is attached, but no ids are stored in
        // the preferences.
        Shadows.shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1a86, 0x7523), true);
        backend.putMedia("b.png", PlayScreenTest.png(Color.RED), "image/png");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("SE", "Serial");
        screen.playlist("PL1").item("b.png", 60);
        backend.putScreen(screen);
        AppContext.sharedStore().setScreenKey("SE");
        viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        assertEquals("b.png", PlayScreenTest.waitForStart(viewer.get(), started, 1, 20000));
        // A null port field shows the manager never opened the attached adapter.
        assertNull(field(SerialEventsManager.getInstance(viewer.get()), "usbSerialPort"));
    }

    /** A USB serial device with one interface: bulk IN and bulk OUT. */
    static UsbDevice device(String name, int vendorId, int productId) throws Exception {
        // These constructors are reached by reflection. The arguments are id 0, alternate setting
        // 0, the name, class 255 (UsbConstants.USB_CLASS_VENDOR_SPEC), subclass 0 and protocol 0.
        UsbInterface serial = UsbInterface.class.getConstructor(int.class, int.class, String.class, int.class, int.class, int.class)
                .newInstance(0, 0, "serial", 255, 0, 0);
        // IN packets of one byte: Robolectric's USB request waits for as many bytes as it asks for
        UsbEndpoint in = UsbEndpoint.class.getConstructor(int.class, int.class, int.class, int.class)
                .newInstance(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        // The OUT endpoint has address 2 and a 64-byte max packet size, so a command such as the
        // 8-byte "LED ON\r\n" fits in one packet. For comparison, USB_DIR_IN | 1 gives the IN
        // endpoint address 0x81.
        UsbEndpoint out = UsbEndpoint.class.getConstructor(int.class, int.class, int.class, int.class)
                .newInstance(2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // The cast to Object makes the array the single varargs argument instead of spreading it
        // into separate arguments.
        UsbInterface.class.getMethod("setEndpoints", Parcelable[].class).invoke(serial, (Object) new Parcelable[]{in, out});
        // The arguments are configuration id 1, the name, attributes 0 and max power 50.
        UsbConfiguration configuration = UsbConfiguration.class.getConstructor(int.class, String.class, int.class, int.class)
                .newInstance(1, "serial", 0, 50);
        UsbConfiguration.class.getMethod("setInterfaces", Parcelable[].class).invoke(configuration, (Object) new Parcelable[]{serial});
        // getConstructors()[0] assumes the hidden Builder has one public constructor, whose
        // argument order must match the SDK Robolectric runs.
        Class<?> builder = Class.forName("android.hardware.usb.UsbDevice$Builder");
        Object device = builder.getConstructors()[0].newInstance(name, vendorId, productId, 255, 0, 0, "maker", "serial", "1.0",
                new UsbConfiguration[]{configuration}, "SN" + productId, false, false, false, false, false);
        // build needs a serial reader; this proxy answers every call with null.
        Object reader = Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(), new Class<?>[]{IUsbSerialReader.class}, (p, m, a) -> null);
        return (UsbDevice) builder.getMethod("build", IUsbSerialReader.class).invoke(device, reader);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * is not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Reads n bytes that the player wrote to the device, or what came within 10 s. */
    private static String read(InputStream fromPlayer, int n) throws Exception {
        StringBuilder text = new StringBuilder();
        // Polls available() every 20 ms and turns each byte into one char. On timeout it returns
        // the partial text, so a failed assertion shows what did arrive.
        for (long end = System.currentTimeMillis() + 10000; text.length() < n && System.currentTimeMillis() < end; ) {
            if (fromPlayer.available() > 0) text.append((char) fromPlayer.read());
            else Thread.sleep(20);
        }
        return text.toString();
    }
}
