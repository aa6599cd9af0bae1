/*
 * Routes render thread log messages to the application logger and keeps the marker colors that
 * renderers use when debugging. Everything is static.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import com.evbetia.player.app.conf.AppContext;

/**
 * Logging for render threads, and colors that renderers use to mark slices when debugging.
 */
public final class RenderLog {
	/** slice marker colors (ARGB) */
	public static final int[] debugcolors = {
			0x40FF0000, 0x4000FF00, 0x400000FF, 0x40FFFF00, 0x40FF00FF, 0x4000FFFF
	};

	/**
	 * Private because the class only holds static members and is never instantiated.
	 */
	private RenderLog() {
	}

	public static void error(String source, String message) {
		AppContext.logger().error(source, message);
	}

	public static void trace(String source, String message) {
		AppContext.logger().trace(source, message);
	}
}
