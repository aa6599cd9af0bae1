/*
 * Collects device facts for debug reports on Android. Build identifiers, display metrics and view
 * size go into an ordered map, and memory figures come from ActivityManager, with JVM figures as a
 * fallback. Screenshots draw a view's whole window into a PNG stream. The application context
 * comes from AndroidAppContext and may be absent, which each lookup tolerates.
 */
package com.evbetia.player.platform.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.ui.view.IView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Android device facts for debug reports: memory, display and build parameters, screenshots.
 */
public class AndroidHardwareInfo implements IHardwareInfo {

	@Override
	public Map<String, Object> getMiscParameters(IView view) {
		// LinkedHashMap keeps the keys in insertion order, so reports list them as they were
		// added.
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("manufacturer", Build.MANUFACTURER);
		result.put("model", Build.MODEL);
		result.put("device", Build.DEVICE);
		result.put("board", Build.BOARD);
		result.put("hardware", Build.HARDWARE);
		result.put("sdk", Build.VERSION.SDK_INT);
		View androidView = PlatformImpl.convertView(view);
		// The view's own context is preferred; without a view, the application context is used.
		Context context = androidView != null ? androidView.getContext() : getContext();
		// With no context at all, the display keys are left out instead of failing.
		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			result.put("displayWidth", dm.widthPixels);
			result.put("displayHeight", dm.heightPixels);
			result.put("displayDensity", dm.density);
			result.put("displayDensityDpi", dm.densityDpi);
		}
		if (androidView != null) {
			result.put("viewWidth", androidView.getWidth());
			result.put("viewHeight", androidView.getHeight());
		}
		return result;
	}

	@Override
	public long getTotalMemory() {
		ActivityManager.MemoryInfo info = getMemoryInfo();
		// Without ActivityManager data, these fall back to the JVM heap limit and free heap, which
		// describe the process rather than the device.
		return info != null ? info.totalMem : Runtime.getRuntime().maxMemory();
	}

	@Override
	public long getFreeMemory() {
		ActivityManager.MemoryInfo info = getMemoryInfo();
		return info != null ? info.availMem : Runtime.getRuntime().freeMemory();
	}

	/**
	 * Draws the whole window of the view into a PNG.
	 */
	@Override
	public void writeScreenshot(IView view, OutputStream out) throws IOException {
		View androidView = PlatformImpl.convertView(view);
		if (androidView == null) {
			throw new IOException("no view for screenshot");
		}
		View root = androidView.getRootView();
		// Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
		// height, as a view has before layout.
		int w = Math.max(1, root.getWidth());
		int h = Math.max(1, root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		try {
			root.draw(new Canvas(bitmap));
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("screenshot not written");
			}
		} finally {
			// Recycled in finally so the full-window bitmap is freed even when drawing or
			// compression throws.
			bitmap.recycle();
		}
	}

	private ActivityManager.MemoryInfo getMemoryInfo() {
		Context context = getContext();
		if (context == null) {
			return null;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return null;
		}
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info;
	}

	private static Context getContext() {
		return AndroidAppContext.getInstance() != null ? AndroidAppContext.getInstance().getContext() : null;
	}
}
