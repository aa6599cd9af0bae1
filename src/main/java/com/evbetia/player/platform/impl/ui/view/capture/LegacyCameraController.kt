/*
 * Adapts the older android.hardware.Camera API to ICameraController by forwarding each call to the
 * single Camera opened in openCamera. Calls made while no camera is open are skipped by safe
 * calls; the surface and texture setters still store their argument but pass it on only to a
 * camera that is already open. Resolution queries go through CameraUtil.
 */
package com.evbetia.player.platform.impl.ui.view.capture

import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder

public class LegacyCameraController : ICameraController {
    private var camera: Camera? = null

    private var setPreviewDisplay: SurfaceHolder? = null
    private var previewTexture: SurfaceTexture? = null

    public override fun getSetPreviewDisplay(): SurfaceHolder? {
        return setPreviewDisplay
    }

    public override fun setSetPreviewDisplay(surface: SurfaceHolder?) {
        setPreviewDisplay = surface
        camera?.setPreviewDisplay(setPreviewDisplay)
    }

    /**
     * Surfaces are ignored here; only a SurfaceHolder or SurfaceTexture reaches this camera.
     */
    public override fun setPreviewSurface(surface: Surface?) { }

    public override fun setPreviewTexture(texture: SurfaceTexture?) {
        previewTexture = texture
        camera?.setPreviewTexture(texture)
    }

    public override fun openCamera(deviceId: Int) {
        // deviceId goes to Camera.open unchanged, with no clamping, and an open failure surfaces
        // as the exception Camera.open throws.
        camera = Camera.open(deviceId)
    }

    public override fun closeCamera() {
        camera?.release()
        camera = null
    }

    public override fun startPreview() {
        camera?.startPreview()
    }

    public override fun stopPreview() {
        camera?.stopPreview()
    }

    public override fun isConnected(): Boolean {
        return camera != null
    }

    public override fun getStatusInfo(): String {
        val previewSize = camera?.parameters?.previewSize
        // Reads the preview size currently set in the camera parameters.
        return "HDMI in ${previewSize?.width}x${previewSize?.height}"
    }

    public override fun getResolutionString(): String {
        return CameraUtil.getResolutionsString(camera)
    }

    public override fun release() {
        camera?.release()
        camera = null
    }

    public override fun setDisplayOrientation(rotation: Int) {
        camera?.setDisplayOrientation(rotation)
    }

    public override fun fitAvailableResolution(width: Int, height: Int, rotation: Int): Point {
        return CameraUtil.fitAvailableResolution(camera, width, height)
    }

    public override fun setPreviewSize(x: Int, y: Int) {
        val params = camera?.parameters
        // getParameters returns a copy, so the change only takes effect once the copy is written
        // back on the next line.
        params?.setPreviewSize(x, y)
        camera?.parameters = params
    }
}
