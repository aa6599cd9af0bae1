/*
 * Plays a screen whose only item is a composite holding one web image whose URL is the player's
 * capture input, with one back-facing camera registered in the shadow camera service. The test
 * waits for the item to start, finds the CameraCaptureView, checks that the player asked for
 * permissions and did not start, then delivers a grant. It then checks that the legacy camera
 * opened, that a preview surface connects it, and that the preview fades in with the camera's
 * aspect.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.util.permissions.CameraPermissionRequester;
import com.evbetia.stubs.backend.ContentBackendStandIn;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** A web image whose URL is the capture input shows the camera, once the user allows it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureWidgetTest {

    /**
     * Started inside the test and stopped after it, whatever the outcome.
     */
    private final ContentBackendStandIn backend = new ContentBackendStandIn();

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void theCaptureUrlOpensTheCameraAfterThePermissionIsGranted() throws Exception {
        // With the choreographer paused, frames and delays advance only as the main looper is
        // idled.
        ShadowChoreographer.setPaused(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as id 0, the id later checked as opened.
        ShadowCamera.addCameraInfo(0, back);
        backend.start();
        AppContext.getInstance().getEnvConf().setProfileConf(EnvProfileConf.createCustomDev(backend.baseUrl(), backend.baseUrl()));
        // The image URL's query asks for source 0 at 640 by 480; the aspect check at the end
        // expects 4:3 from that resolution.
        backend.putComposite("cam.cnt", 30, "{\"objectType\":\"::CreativeRootPlayerVO\",\"width\":640,\"height\":360,"
                + "\"children\":[{\"objectType\":\"::WebImagePlayerVO\",\"width\":640,\"height\":360,"
                + "\"imageUrl\":\"http://static.player.example/playerapp/capture/input?source=0&res=640x480\"}]}");
        ContentBackendStandIn.Screen screen = new ContentBackendStandIn.Screen("CAM", "Camera");
        screen.playlist("PL1").item("cam.cnt", 30);
        backend.putScreen(screen);
        AppContext.sharedStore().setScreenKey("CAM");

        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class).setup();
        List<String> started = PlayScreenTest.listenForItemStarts(viewer.get());
        long end = System.currentTimeMillis() + 20000;
        // Up to 20 seconds of wall clock, advancing the looper 50 ms and sleeping 50 ms per round.
        while (started.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        CameraCaptureView capture = find(viewer.get().getWindow().getDecorView());
        assertNotNull("the capture view is in the creative", capture);

        // not allowed yet: the player asks for the camera and waits
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer.get()).getLastRequestedPermission();
        // The request code shows that the request came from CameraPermissionRequester.
        assertEquals(CameraPermissionRequester.REQUEST_CODE, asked.requestCode);
        assertFalse(capture.isStarted());
        // Granted in the shadow application first, so later permission checks pass. The result
        // then goes to the activity with two 0 codes, the platform's granted value, one per
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        viewer.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        // Checked straight after the callback with no looper idle, so the start happens within it.
        assertTrue(capture.isStarted());
        assertTrue("the legacy camera API is tried first", capture.device instanceof LegacyCameraController);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // the display system makes the preview surface
        shadowOf(capture.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 360);
        assertTrue(capture.isConnected());
        // 300 ms of looper time covers the delay before the preview is shown at full opacity.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("shown after a short delay", 1f, capture.previewView.getAlpha(), 0f);
        ViewGroup.LayoutParams size = capture.previewView.getLayoutParams();
        // Width must be 4/3 of height within 1.5 pixels, for example 480 by 360.
        assertEquals("640x480 kept in its aspect: " + size.width + "x" + size.height, 4 * size.height / 3f, size.width, 1.5f);
        viewer.pause().stop().destroy();
    }

    /**
     * Depth-first search that returns the first CameraCaptureView found, or null if the tree holds
     * none.
     */
    private static CameraCaptureView find(View view) {
        if (view instanceof CameraCaptureView) return (CameraCaptureView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CameraCaptureView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
