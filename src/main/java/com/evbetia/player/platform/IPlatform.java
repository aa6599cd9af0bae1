/*
 * Declares what the player core needs from the host platform: time sources, invokers that run work
 * on the UI thread, text and widget factories, the view factory, traffic tagging, font loading and
 * hardware facts. Core code reaches a single implementation through one static entry point, so it
 * never touches platform classes directly.
 */
package com.evbetia.player.platform;

import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.ui.widget.IWidgetMapper;

import java.io.File;

/**
 * Services of the platform the player runs on: clocks, UI-thread invokers, text, fonts, widgets.
 */
public interface IPlatform {
	/**
	 * @return milliseconds since boot, including sleep
	 */
	long elapsedRealtime();

	/**
	 * @return milliseconds since boot, not counting deep sleep
	 */
	long getActiveTime();

	/**
	 * @return an invoker that runs the task once on the UI thread when started
	 */
	IUpdateInvoker createUIInvoker(Runnable exec);

	/**
	 * @return an invoker that runs the task on the UI thread every period ms while started
	 */
	IUpdateInvoker createUIInvoker(Runnable exec, int period, boolean invokeOnStart);

	IFormattedText.TextFactory textFactory();

	IWidgetMapper getWidgetMapper();

	/**
	 * The view factory; for the shared instance, Platform.UI holds this same object.
	 */
	IPlatformUI getUI();

	/**
	 * Tags the network traffic of the current thread, for traffic statistics
	 */
	void setThreadTrafficStatsTag(int tag);

	/**
	 * @return the platform typeface loaded from the font file, or null if it cannot be loaded
	 */
	Object loadFontFile(File fontFile, String familyName, boolean isBold, boolean isItalic);

	IHardwareInfo getHardwareInfo();
}
