/*
 * Works out camera preview rotation and size for the legacy Camera API. Both orientation helpers
 * combine the sensor mounting angle from CameraInfo with the display rotation read from
 * WindowManager. The size helpers read the supported preview sizes from the camera parameters.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Helpers for the legacy camera API: preview orientation and preview sizes.
 */
public final class CameraUtil {

    private CameraUtil() {
    }

    private static int getDisplayRotationDegrees(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager, the display is taken as unrotated.
        int rotation = wm != null ? wm.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * @return the clockwise rotation for Camera.setDisplayOrientation that shows the preview upright
     * for the display's rotation; a front camera is mirrored
     */
    public static int getCameraDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDisplayRotationDegrees(context);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: sensor 270 and display 90 give (270+90)%360 = 0, then
            // (360-0)%360 = 0. The outer mod keeps 360 out of the result.
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;  // compensate the mirror
        } else {
            // Back camera example: sensor 90 and display 270 give (90-270+360)%360 = 180. Adding
            // 360 keeps the value positive before the mod.
            return (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * As getCameraDisplayOrientation, but a front camera (an HDMI input) is not mirrored.
     */
    public static int getCameraDisplayOrientationNoMirror(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDisplayRotationDegrees(context);
        // Uses the back-camera formula whatever the facing.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * @return the supported preview size whose aspect ratio is nearest to width/height (the larger
     * one on a tie); the given size when the camera is null or lists no sizes
     */
    public static Point fitAvailableResolution(Camera camera, int width, int height) {
        // A non-positive height would break the ratio below, so the requested size is returned
        // unchanged.
        if (camera == null || height <= 0) {
            return new Point(width, height);
        }
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return new Point(width, height);
        }
        float desiredRatio = (float) width / height;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - desiredRatio);
            // The first entry always seeds the search, and ties on ratio go to the larger area.
            // For example, asking for 1280x720 with 1920x1080 and 1280x720 available, both differ
            // by 0 and 1920x1080 wins.
            if (best == null || diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        // best cannot be null here, since the list is non-empty.
        return new Point(best.width, best.height);
    }

    /**
     * @return the supported preview sizes as "WxH, WxH, ..." ("" for a null camera)
     */
    public static String getResolutionsString(Camera camera) {
        if (camera == null) {
            return "";
        }
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        StringBuilder sb = new StringBuilder();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // A separator goes before every entry except the first.
                if (sb.length() > 0) sb.append(", ");
                sb.append(size.width).append('x').append(size.height);
            }
        }
        return sb.toString();
    }
}
