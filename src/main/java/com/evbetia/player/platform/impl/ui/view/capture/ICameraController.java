/*
 * Abstracts a camera, or an HDMI input read as a camera, so a capture view can open a device, bind
 * a preview target, size and rotate the preview, run it and report its state. The preview target
 * can be a SurfaceHolder, a Surface or a SurfaceTexture.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * A camera (or HDMI-in through the camera API) whose preview is shown on a surface.
 */
public interface ICameraController {
    SurfaceHolder getSetPreviewDisplay();

    /**
     * @param surface holder of the SurfaceView that shows the preview
     */
    void setSetPreviewDisplay(SurfaceHolder surface);

    void setPreviewSurface(Surface surface);

    void setPreviewTexture(SurfaceTexture texture);

    /**
     * Declared to throw Exception, so callers must handle any failure to open the device.
     */
    void openCamera(int deviceId) throws Exception;

    void closeCamera();

    void startPreview();

    void stopPreview();

    boolean isConnected();

    String getStatusInfo();

    /**
     * @return the preview resolutions the camera supports, for logging
     */
    String getResolutionString();

    void release();

    /**
     * @param rotation clockwise rotation of the preview in degrees
     */
    void setDisplayOrientation(int rotation);

    /**
     * @return the supported preview size that best fits the given size
     */
    Point fitAvailableResolution(int width, int height, int rotation);

    void setPreviewSize(int width, int height);
}
