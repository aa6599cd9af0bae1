/*
 * Helpers for showing image files upright and scaled. EXIF orientation is read and turned into
 * degrees, a bitmap is rotated by those degrees, and adjustment types map to ImageView scale
 * types.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.AdjustmentType;

import java.io.IOException;

/**
 * Bitmap helpers for the image views: EXIF rotation and scale types.
 */
public final class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * @return the clockwise rotation in degrees (0, 90, 180 or 270) the image file's EXIF data asks
	 * for; 0 when there is none or the file cannot be read
	 */
	public static int getBitmapOrientation(String path) {
		if (path == null) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			// Flipped or transposed EXIF orientations fall to the default and give 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException | RuntimeException ex) {
			AppContext.logger().debug(BitmapUtils.class, "no EXIF orientation for " + path + ": " + ex);
			return 0;
		}
	}

	/**
	 * @return the bitmap rotated clockwise by the given degrees; the same bitmap for 0 or null
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		// Any multiple of 360, including 0 and -360, returns the input unchanged.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return the same object, so the source is recycled only when a new
		// bitmap was made. After this call, callers must use the returned bitmap.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	public static ImageView.ScaleType toScaleType(AdjustmentType adjustmentType) {
		// A missing adjustment type behaves like FIT.
		if (adjustmentType == null) {
			return ImageView.ScaleType.FIT_CENTER;
		}
		switch (adjustmentType) {
			case FILL:
				return ImageView.ScaleType.CENTER_CROP;
			case STRETCH:
				return ImageView.ScaleType.FIT_XY;
			case FIT:
			default:
				return ImageView.ScaleType.FIT_CENTER;
		}
	}
}
