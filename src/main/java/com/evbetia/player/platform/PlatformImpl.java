/*
 * Implements the platform services on Android. Clocks map to SystemClock, invokers wrap tasks in
 * UIInovoker, fonts load through Typeface and traffic tags go to TrafficStats. The UI factory,
 * text factory and hardware info are built with the instance and shared, while the widget mapper
 * is built on first request. Static helpers unwrap bridged views and font holders into Android
 * objects for other platform code.
 */
package com.evbetia.player.platform;

import android.graphics.Typeface;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.view.View;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.base.font.FontHolder;
import com.evbetia.player.platform.impl.AndroidHardwareInfo;
import com.evbetia.player.platform.impl.text.FormattedTextFactoryImpl;
import com.evbetia.player.platform.impl.ui.bridge.PlatformUIImpl;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.UIInovoker;
import com.evbetia.player.platform.impl.ui.widget.AndroidWidgetFactory;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidgetMapper;

import java.io.File;

/**
 * Android implementation of the platform services.
 */
public class PlatformImpl implements IPlatform {

	private final IPlatformUI ui = new PlatformUIImpl();
	private final IFormattedText.TextFactory textFactory = new FormattedTextFactoryImpl();
	private final IHardwareInfo hardwareInfo = new AndroidHardwareInfo();
	private volatile IWidgetMapper widgetMapper;

	/**
	 * @return the Android view behind a view bridge, or null for null
	 */
	public static View convertView(IView view) {
		// A non-null view must be a ViewBridge, or the cast throws ClassCastException.
		return view != null ? ((ViewBridge) view).getView() : null;
	}

	/**
	 * @return the Android typeface a font holder has loaded, or null when none is loaded
	 */
	public static Typeface getTypeface(FontHolder fontHolder) {
		if (fontHolder == null) {
			return null;
		}
		Object typeface = fontHolder.getTypeface();
		// Anything that is not a Typeface, including null, yields null instead of a failed cast.
		return typeface instanceof Typeface ? (Typeface) typeface : null;
	}

	@Override
	public long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	@Override
	public long getActiveTime() {
		// Unlike elapsedRealtime, this clock stops during deep sleep, so it measures only the time
		// the device was awake.
		return SystemClock.uptimeMillis();
	}

	@Override
	public IUpdateInvoker createUIInvoker(Runnable exec) {
		return new UIInovoker(exec);
	}

	@Override
	public IUpdateInvoker createUIInvoker(Runnable exec, int period, boolean invokeOnStart) {
		return new UIInovoker(exec, period, invokeOnStart);
	}

	@Override
	public IFormattedText.TextFactory textFactory() {
		return textFactory;
	}

	@Override
	public IWidgetMapper getWidgetMapper() {
		// made on first use, as the factory loads every widget class
		if (widgetMapper == null) {
			// The second check under the lock stops two racing threads from each building a
			// factory. The volatile field makes the finished object visible to threads that skip
			// the lock.
			synchronized (this) {
				if (widgetMapper == null) {
					widgetMapper = new AndroidWidgetFactory();
				}
			}
		}
		return widgetMapper;
	}

	@Override
	public IPlatformUI getUI() {
		return ui;
	}

	@Override
	public void setThreadTrafficStatsTag(int tag) {
		TrafficStats.setThreadStatsTag(tag);
	}

	@Override
	public Object loadFontFile(File fontFile, String familyName, boolean isBold, boolean isItalic) {
		try {
			// An unreadable font file makes Typeface.createFromFile throw a RuntimeException. It
			// is logged here and null is returned, so the caller can fall back.
			return Typeface.createFromFile(fontFile);
		} catch (RuntimeException ex) {
			AppContext.logger().error(this, "cannot load font " + familyName + " from " + fontFile, ex);
			return null;
		}
	}

	@Override
	public IHardwareInfo getHardwareInfo() {
		return hardwareInfo;
	}
}
