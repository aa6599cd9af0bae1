/*
 * Shows a live camera preview inside a capture view and plays the camera's audio with it. start
 * asks for camera permission, then opens a camera controller (legacy first, Camera2 as fallback),
 * starts rendering and starts the audio; stop tears these down again. Rendering needs four things
 * at once: the started flag, a ready surface, an open device and a known view size. startRender is
 * called whenever one of these arrives (surface callbacks, updateSize, start) and skips until all
 * are present. adjustViewLayout picks a preview resolution, configures the device and places the
 * preview view through CaptureLayoutCalculator. The preview stays transparent until 280 ms after a
 * successful render start.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.util.permissions.CameraPermissionRequester;

import java.util.Arrays;
import java.util.HashSet;

public class CameraCaptureView extends CaptureView {

    /**
     * Models on which a failed open of the default camera is retried with camera id 1.
     */
    public final static HashSet tryCameraOneModels = new HashSet<>(Arrays.asList(
            "Realtek Kylin 32-bit OTT"
    ));

    public final CameraCaptureSource cameraSource;
    public final IView container;
    public final CameraAudioCapture cameraAudioCapture;

    /**
     * True only between a successful device.startPreview and the next stopPreview; isConnected
     * reports it.
     */
    public boolean isPreviewStarted;
    public boolean isStarted;

    public SurfaceView surfaceView = null;
    public TextureView textureView = null;
    public View previewView = null;
    public ICameraController device = null;
    /**
     * Stays -1 until getDeviceId resolves it. After that it is cached and reused on reopen.
     */
    public int deviceId = -1;
    /**
     * Set together with viewScale by updateSize. Both are null until the first size update, which
     * blocks rendering.
     */
    public PointF viewSize;
    public PointF viewScale;
    public Surface textureSurface;
    /**
     * Non-null only between surfaceChanged and surfaceDestroyed, and textureReady likewise for the
     * texture callbacks. These two fields are how startRender learns that a surface exists.
     */
    public SurfaceReadyData surfaceReady;
    public SurfaceTexture textureReady;

    public CameraCaptureView(InputCapture.CaptureViewParams params, Context context, IView container) {
        super(params, context);
        this.cameraSource = new CameraCaptureSource(params.source);
        this.container = container;
        // useTextureView returns false here, so a SurfaceView is used unless a subclass overrides
        // it.
        if (useTextureView()) {
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(textureListener);
            previewView = textureView;
        } else {
            surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(holderCallback);
            previewView = surfaceView;
        }
        addView(previewView, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // Kept invisible until the delayed reveal scheduled in startRender.
        previewView.setAlpha(0);
        // The audio objects are built here, before any permission check has run.
        cameraAudioCapture = new CameraAudioCapture();
    }

    @Override
    public void start() {
        if (!isStarted) {
            if (!ensureCameraPermission()) {
                // isStarted is still false here, so the call to start from
                // handleCameraPermissionResult after a grant runs the full sequence.
                return;
            }
            // Set before openDevice and startRender, because startRender skips when isStarted() is
            // false.
            isStarted = true;
            log.info("camera input start");
            openDevice();
            startRender();
            cameraAudioCapture.start();
            startChangeMonitor();
        }
    }

    @Override
    public void stop() {
        if (isStarted) {
            isStarted = false;
            log.info("camera input stop");
            stopChangeMonitor();
            stopRender();
            cameraAudioCapture.stop();
            closeDevice();
        }
    }

    @Override
    public void destroy() {
        log.debug("camera input destroy");
        closeDevice();
        cameraAudioCapture.release();
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Hook run last in start and first in stop; empty here.
     */
    public void startChangeMonitor() {
        // override me
    }

    public void stopChangeMonitor() {
        // override me
    }

    private void startPreview() {
        try {
            if (device != null) {
                device.startPreview();
                isPreviewStarted = true;
            }
        } catch (Exception e) {
            log.error("startPreview failed", e);
            // A failed preview is shown on screen and leaves isPreviewStarted false.
            Platform.INSTANCE.getUI().showScreenNotification(container, "startPreview Exception. " + e);
        }
    }

    private void stopPreview() {
        try {
            if (device != null) {
                device.stopPreview();
            }
        } catch (Exception e) {
            log.error("stopPreview failed", e);
            Platform.INSTANCE.getUI().showScreenNotification(container, "stopPreview Exception. " + e);
        }
        // Cleared even if stopPreview threw, so isConnected never reports a preview that may have
        // failed to stop cleanly.
        isPreviewStarted = false;
    }

    public boolean isConnected() {
        return isPreviewStarted;
    }

    public SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            log.trace("surface destroyed");
            // Cleared before stopRender so later startRender calls skip until surfaceChanged
            // supplies a new surface.
            surfaceReady = null;
            stopRender();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            log.trace("surface created");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            log.trace("surface changed");
            // surfaceChanged, not surfaceCreated, records the holder and its size and starts
            // rendering; surfaceCreated only logs.
            surfaceReady = new SurfaceReadyData(holder, format, width, height);
            startRender();
        }
    };
    public TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            log.trace("surface texture available");
            textureReady = surface;
            startRender();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            log.trace("surface texture size changed");
            textureReady = surface;
            startRender();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            log.trace("surface texture destroyed");
            textureReady = null;
            stopRender();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public void startRender() {
        // Every call first stops any running preview, so repeated calls restart it with the new
        // layout instead of starting it twice.
        stopRender();

        boolean surfaceReady = useTextureView() ? textureReady != null : this.surfaceReady != null;

        if (!isStarted() || !surfaceReady || device == null || viewSize == null) {
            // Each flag is logged negated, so "surfaceReady:true" means the surface is missing.
            log.trace("skip start render: surfaceReady:" + !surfaceReady +
                    " device: " + (device == null) + " size: " + (viewSize == null));
            return;
        }

        try {
            adjustViewLayout();

            if (useTextureView()) {
                // stopRender at the top always nulls textureSurface, so a fresh Surface is built
                // from the current texture on each render.
                if (textureSurface == null || !textureSurface.isValid()) {
                    textureSurface = new Surface(textureReady);
                }

                device.setPreviewTexture(textureReady);
                device.setPreviewSurface(textureSurface);
            } else {
                device.setSetPreviewDisplay(this.surfaceReady.holder);
            }

            startPreview();

            // show the preview after a short delay
            if (previewView.getAlpha() != 1) {
                postDelayed(new Runnable() {

                    // The view and device are captured when the task is posted. The reveal is
                    // skipped if either was replaced within the 280 ms, so a stale task can't show
                    // a new preview early.
                    View updView = previewView;
                    ICameraController updDevice = device;

                    @Override
                    public void run() {
                        if (updView == previewView && updDevice == device) {
                            updView.setAlpha(1);
                        }
                        updView = null;
                        updDevice = null;
                    }
                }, 280);

                String statusInfo = device.getStatusInfo();

                log.debug("start render " + statusInfo + " conn=" + isConnected());

                if (isConnected()) {
                    if (isPreviewStarted) {
                        // Status info is drawn in gray only after startPreview actually succeeded.
                        onStatusInfo(statusInfo, Color.GRAY, true);
                    }
                }
            }
        } catch (Throwable t) {
            // Throwable also catches errors, not only exceptions, from layout and device calls,
            // and reports them through onError.
            onError("can't start device preview", t);
        }
    }

    public void stopRender() {
        stopPreview();
        if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
        }
    }

    public void reopenDevice() {
        closeDevice();
        openDevice();
    }

    /**
     * The first call takes the id from the source, or 0 when none was given. Unless forceId is
     * set, the id is capped at the camera count minus one: a source id of 3 with 2 cameras gives a
     * warning and id 1. Zero cameras throws. A forced id is returned without any count check.
     */
    private int getDeviceId() throws Exception {
        if (this.deviceId < 0) {
            this.deviceId = cameraSource.deviceId;

            if (this.deviceId >= 0) {
                log.trace("device id from parameters #" + deviceId + (cameraSource.forceDeviceId ? " forced" : ""));
            } else {
                log.trace("using default device id #0");
                this.deviceId = 0;
            }
        }

        if (!cameraSource.forceDeviceId) {
            int videoDevices = Camera.getNumberOfCameras();

            if (videoDevices == 0) {
                throw new Exception("no input devices available");
            }

            if (this.deviceId >= videoDevices) {
                onWarning("no source with id=" + deviceId + ", defaulting to max allowed id=" + (videoDevices - 1), null);
                this.deviceId = videoDevices - 1; // pick last available video device if asked for a missing one
            }
        }
        return this.deviceId;
    }

    public static boolean isTryCameraOneModel() {
        return tryCameraOneModels.contains(Build.MODEL);
    }

    /**
     * Legacy open failures fall back to Camera2 only when Camera2 reports devices. All failures
     * end in onError; nothing is thrown to the caller.
     */
    public void openDevice() {
        try {
            openDevice(new LegacyCameraController());
        } catch (Exception ex) {
            if (!Camera2Controller.hasCameraDevices(getContext())) {
                log.warn("Camera2Controller skipped: no camera2 devices available");
                onError("can't open device #" + deviceId + " " + ex.getMessage(), ex);
                return;
            }
            try {
                log.warn("can not open camera using LegacyCameraController, trying Camera2Controller");
                openDevice(new Camera2Controller(getContext()));
            } catch (Exception ex2) {
                log.warn("can not open camera using Camera2Controller");
                onError("can't open device #" + deviceId + " " + ex2.getMessage(), ex2);
            }
        }
    }

    /**
     * A failure always leaves device null, which lets the Camera2 attempt in openDevice() pass the
     * device == null check.
     */
    public final void openDevice(ICameraController cameraController) throws Exception {
        try {
            log.trace("opening device #" + (deviceId >= 0 ? deviceId : "auto"));

            deviceId = getDeviceId();

            if (device == null) {
                try {
                    device = cameraController;
                    device.openCamera(deviceId);
                } catch (Exception ex) {
                    device = null;

                    // The retry with id 1 happens only on models in tryCameraOneModels, and only
                    // when the source id or the resolved id is 0 or less. For example, a listed
                    // model with no id in its source fails on 0 and then tries 1.
                    if (cameraSource.deviceId > 0 && deviceId > 0 || !isTryCameraOneModel()) {
                        throw ex;
                    }

                    log.trace("opening device #" + deviceId + " has failed, trying to open #1 instead (triggered by model)");

                    try {
                        deviceId = 1;
                        device = cameraController;
                        device.openCamera(deviceId);
                    } catch (Exception innerEx) {
                        log.trace("try opening device #1 has failed " + innerEx.getMessage());

                        // The first failure is rethrown, not the retry's. deviceId stays 1, so the
                        // Camera2 fallback also opens id 1.
                        throw ex;
                    }
                }

                if (device != null) {
                    log.debug("opened device #" + deviceId);
                    log.trace("supported resolutions: " + device.getResolutionString());
                } else {
                    log.debug("error opening device " + deviceId + " - no device");
                }
            } else {
                // A second open while a device is open only logs an error and throws nothing.
                log.error("skip open, device already opened");
            }
        } catch (Throwable t) {
            device = null;
            log.debug("error opening device " + deviceId + " " + t.getMessage());
            throw t;
        }
    }

    public final boolean ensureCameraPermission() {
        Context context = getContext();
        Activity activity = resolveActivity(context);
        if (activity == null) {
            onError("camera permission is required but no activity is available", null);
            return false;
        }
        return CameraPermissionRequester.request(activity, this::handleCameraPermissionResult);
    }

    /**
     * Uses the context when it is an Activity, otherwise the most recent activity from an Android
     * app context, otherwise null.
     */
    public final Activity resolveActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (AppContext.getInstance() instanceof IAndroidAppContext) {
            return ((IAndroidAppContext) AppContext.getInstance()).getRecentActivity();
        }
        return null;
    }

    public final void handleCameraPermissionResult(boolean granted) {
        if (granted) {
            // A grant re-enters start, which checks permission again before opening the camera.
            start();
        } else {
            onError("camera permission denied", null);
        }
    }

    public void closeDevice() {
        if (device != null) {
            // The preview is stopped and the texture surface freed while the device is still
            // valid, and only then is the device released.
            stopRender();
            device.release();
            device = null;
        }
    }

    @Override
    public void updateSize(float w, float h, float scalex, float scaley) {
        // Zero scales are rejected because the layout divides by them. viewScale is read only when
        // viewSize is non-null, and the two are always set together.
        if (scalex != 0 && scaley != 0 && (viewSize == null || !viewSize.equals(w, h) || !viewScale.equals(scalex, scaley))) {
            log.trace("view size change " + w + " x " + h + " , " + scalex + " x " + scaley);

            viewSize = new PointF(w, h);
            viewScale = new PointF(scalex, scaley);

            // Without a running preview the layout changes and rendering is tried, since the size
            // may be the last missing input. A running preview is restarted, since its preview
            // size may change.
            if (!isPreviewStarted) {
                adjustViewLayout();
                startRender();
            } else {
                startRender();
            }
        } else {
            log.trace("skip update size, not changed");
        }
    }

    /**
     * A size in overrideResolution wins, truncated to int. Otherwise the device picks a size that
     * fits w×h for the given orientation.
     */
    public Point getResolution(ICameraController device, int w, int h, int displayOrientation) {
        if (overrideResolution != null) {
            Point res = new Point((int) overrideResolution.x, (int) overrideResolution.y);

            log.debug("resolution override: " + res.x + "x" + res.y);

            return res;
        } else {
            return device.fitAvailableResolution(w, h, displayOrientation);
        }
    }

    public final void adjustViewLayout() {
        if (viewSize == null || previewView == null || device == null) return;

        log.trace("adjustViewLayout");

        // Target size in pixels. For example, a 640×360 view at scale 2 gives 1280×720.
        int w = (int) (this.viewSize.x * viewScale.x);
        int h = (int) (viewSize.y * viewScale.y);

        // A top-left pivot makes the calculator's scale and translation measure from the corner. A
        // negative scaleX mirrors the view to the left of that corner, and translateX moves it
        // back into place.
        previewView.setPivotX(0);
        previewView.setPivotY(0);

        // Orientation is set first because the resolution choice depends on it.
        int displayOrientation = getDisplayOrientation();

        device.setDisplayOrientation(displayOrientation);

        Point res = getResolution(device, w, h, displayOrientation);

        device.setPreviewSize(res.x, res.y);

        if (useTextureView() && textureReady != null) {
            // Keeps the texture's buffer the same size as the camera preview.
            textureReady.setDefaultBufferSize(res.x, res.y);
        }

        CaptureLayoutCalculator.LayoutResult layout = CaptureLayoutCalculator.calculate(
                w,
                h,
                viewScale.x,
                viewScale.y,
                res.x,
                res.y,
                displayOrientation,
                keepAspectRatio,
                shouldFlipPreviewHorizontally()
        );
        previewView.setScaleX(layout.scaleX);
        previewView.setScaleY(layout.scaleY);
        int displayWidth = layout.displayWidth;
        int displayHeight = layout.displayHeight;
        previewView.setTranslationX(layout.translateX);
        previewView.setTranslationY(layout.translateY);

        if (keepAspectRatio) {
            float ratio;

            // This ratio only feeds the log line; the calculator works out its own.
            if (displayOrientation == 0 || displayOrientation == 180) {
                ratio = (float) res.x / res.y;
            } else {
                ratio = (float) res.y / res.x;
            }

            log.trace("fit aspect ratio: " + w + "x" + h + " => (" +
                    (layout.translateX * viewScale.x) + "," + (layout.translateY * viewScale.y) + ") " +
                    displayWidth + "x" + displayHeight + ", " +
                    "selected resolution: " + res.x + "x" + res.y + " 1:" + ratio);
        } else {
            log.debug("scale to view: " + displayWidth + "x" + displayHeight);
        }

        // Layout size is in pixels; the 1/viewScale scale set above cancels the parent's scale.
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
                displayWidth,
                displayHeight));
    }

    public int getDisplayOrientation() {
        return CameraUtil.getCameraDisplayOrientation(getContext(), deviceId);
    }

    /**
     * Hook for subclasses to switch to TextureView; off here.
     */
    public boolean useTextureView() {
        return false;
    }

    /**
     * Hook for subclasses to mirror the preview; off here.
     */
    public boolean shouldFlipPreviewHorizontally() {
        return false;
    }
}
