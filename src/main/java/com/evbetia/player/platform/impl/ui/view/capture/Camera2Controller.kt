/*
 * Drives a camera through the Camera2 API behind ICameraController. openCamera picks a camera id
 * and asks for it asynchronously; the device arrives in stateCallback.onOpened, which stores it
 * and calls startPreview. startPreview builds a preview request aimed at previewSurface and, once
 * the session is configured, starts it as a repeating request. The preview surface must therefore
 * be set before the camera finishes opening, or startPreview has to be called again later.
 * openRequested is shared by openCamera, closeCamera and onOpened, and the resolution helpers read
 * the stream configuration map of the current cameraId.
 */
package com.evbetia.player.platform.impl.ui.view.capture

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.base.Loggable

import kotlin.math.abs

public class Camera2Controller(context: Context) : Loggable(), ICameraController {
    private val cameraManager: CameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Stays "0" until openCamera picks an id, so getResolutionString and fitAvailableResolution
     * query camera "0" before any open.
     */
    private var cameraId: String = "0"
    private var setPreviewDisplay: SurfaceHolder? = null
    private var previewSurface: Surface? = null
    private var previewTexture: SurfaceTexture? = null
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var rotation = 0
    /**
     * Set by openCamera and cleared by closeCamera, so a device that opens after closeCamera can
     * be told apart from a wanted one.
     */
    private var openRequested = false

    private val stateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            logTrace("onOpened. camera: ${camera.id}")
            // closeCamera ran while the open was pending, so the device is closed here instead of
            // being stored and starting a preview.
            if (!openRequested) {
                camera.close()
                return
            }
            cameraDevice = camera
            // The device is only usable from here on; startPreview returns without effect if no
            // valid preview surface is set yet.
            startPreview()
        }

        override fun onDisconnected(camera: CameraDevice) {
            logTrace("onDisconnected. camera: ${camera.id}")
            cameraDevice?.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            logError("onError. camera: ${camera.id} error: $error")
            cameraDevice?.close()
            cameraDevice = null
        }
    }

    public override fun getSetPreviewDisplay(): SurfaceHolder? {
        return setPreviewDisplay
    }

    public override fun setSetPreviewDisplay(surface: SurfaceHolder?) {
        setPreviewDisplay = surface
        // The holder's surface replaces any surface given through setPreviewSurface, and a null
        // holder clears previewSurface.
        previewSurface = setPreviewDisplay?.surface
    }

    public override fun setPreviewSurface(surface: Surface?) {
        previewSurface = surface
    }

    public override fun setPreviewTexture(texture: SurfaceTexture?) {
        previewTexture = texture
    }

    @SuppressLint("MissingPermission", "WrongConstant")
    public override fun openCamera(deviceId: Int) {
        val cameraIdList = cameraManager.cameraIdList
        if (cameraIdList.isEmpty()) {
            // Thrown before any field changes, so cameraId and openRequested keep their old
            // values.
            throw Exception("no input devices available")
        }

        // negative ids fall back to the first camera
        var id: Int = 0

        // With 2 cameras, deviceId 5 is clamped to index 1 with a warning, and deviceId 1 stays 1.
        if (deviceId >= 0) {
            val cameraCount = cameraIdList.size
            id = if (deviceId >= cameraCount) {
                logWarning("deviceId $deviceId is out of bounds, using ${cameraCount - 1}")
                cameraCount - 1
            } else deviceId
        }

        cameraId = cameraIdList[id]
        openRequested = true
        // Only starts the open; the outcome arrives in stateCallback, and the null handler makes
        // callbacks run on the calling thread's Looper.
        cameraManager.openCamera(cameraId, stateCallback, null)
    }

    public override fun closeCamera() {
        logDebug("closeCamera")
        openRequested = false
        // The session is closed before the device that owns it.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
    }

    public override fun startPreview() {
        logDebug("startPreview")

        // Silent return while the device is still opening or the surface is missing or invalid;
        // onOpened calls this again once the device exists.
        if (cameraDevice == null || previewSurface == null || previewSurface?.isValid == false) {
            return
        }
        try {
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewRequestBuilder?.addTarget(previewSurface!!)
            previewRequestBuilder?.set(CaptureRequest.JPEG_ORIENTATION, rotation)

            // The session gets the same single surface that the request targets, so the request's
            // only target is one of the session's outputs.
            val list = listOf(previewSurface)
            cameraDevice?.createCaptureSession(list, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    logTrace("onConfigured session: $session")
                    captureSession = session
                    // The builder field is replaced on each startPreview call, so this sets the
                    // mode on the request made by that call.
                    previewRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                    try {
                        captureSession?.setRepeatingRequest(previewRequestBuilder!!.build(), null, null)
                    } catch (e: CameraAccessException) {
                        logError("setRepeatingRequest failed", e)
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    logError("onConfigureFailed failed session: $session")
                }
            }, null)
        } catch (e: CameraAccessException) {
            logError("startPreview failed", e)
            // Rethrown after logging so the caller sees the failure; a failed configuration later
            // only logs in onConfigureFailed.
            throw e
        }
    }

    public override fun stopPreview() {
        logDebug("stopPreview")
        // Only the session is torn down; the device stays open, so startPreview can build a new
        // session.
        captureSession?.stopRepeating()
        captureSession?.close()
        captureSession = null
    }

    public override fun isConnected(): Boolean {
        // True from onOpened until closeCamera, a disconnect or an error clears the device.
        return cameraDevice != null
    }

    public override fun getStatusInfo(): String {
        return ""
    }

    public override fun getResolutionString(): String {
        val characteristics: CameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        val configurationMap = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]

        // sorted by area
        val sortedOf = configurationMap?.getOutputSizes(SurfaceHolder::class.java)?.sortedWith(Comparator<Size> { lhs, rhs ->
            (lhs.width.toLong() * lhs.height).compareTo(rhs.width.toLong() * rhs.height)
        })

        // Sizes 1920x1080 and 640x480 give "[640x480, 1920x1080]", smallest area first.
        return sortedOf?.map { "${it.width}x${it.height}" }.toString()
    }

    public override fun release() {
        logDebug("release")
        closeCamera()
    }

    public override fun setDisplayOrientation(rotation: Int) {
        logDebug("setDisplayOrientation rotation: $rotation")
        this.rotation = rotation
    }

    /**
     * Picks the output size whose aspect ratio is closest to width/height, ignoring area; for
     * 1280x720 (about 1.778), 1920x1080 beats 640x480 (about 1.333). On equal differences the
     * first size seen wins because the test is strict.
     */
    public override fun fitAvailableResolution(width: Int, height: Int, rotation: Int): Point {
        logDebug("fitAvailableResolution width: $width height: $height rotation: $rotation")

        val characteristics: CameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        val configurationMap = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
        val sizes = configurationMap?.getOutputSizes(SurfaceHolder::class.java)

        var optimalSize: Size? = null

        if (sizes != null) {
            // A height of 0 makes this Infinity or NaN, no difference is then below
            // Float.MAX_VALUE, and the requested width and height come back.
            val desiredRatio: Float = width.toFloat() / height
            var difference: Float
            var smallestDifference = Float.MAX_VALUE

            for (size in sizes) {
                var ratio: Float = size.width.toFloat() / size.height

                difference = abs(ratio - desiredRatio)

                if (difference < smallestDifference) {
                    smallestDifference = difference
                    optimalSize = size
                }
            }

            val result = if (optimalSize != null) Point(optimalSize.width, optimalSize.height) else Point(width, height)
            logDebug("fitAvailableResolution result: width: ${result.x} height: ${result.y}")
            return result
        }

        return Point(width, height)
    }

    public override fun setPreviewSize(x: Int, y: Int) {
        logDebug("setPreviewSize x: $x y: $y")
        val optimalSize: Point = fitAvailableResolution(x, y, rotation)
        // Nothing happens when no SurfaceHolder is set, since setPreviewSurface alone does not set
        // the holder.
        setPreviewDisplay?.setFixedSize(optimalSize.x, optimalSize.y)
    }

    public companion object {
        @JvmStatic
        public fun hasCameraDevices(context: Context): Boolean {
            val cameraManager: CameraManager = context.getSystemService(CameraManager::class.java)!!
            return try {
                // An access failure is treated the same as having no cameras.
                cameraManager.cameraIdList.isEmpty().not()
            } catch (e: CameraAccessException) {
                AppContext.logger().warn(Camera2Controller::class.java, "cameraIdList failed", e)
                false
            }
        }
    }
}
