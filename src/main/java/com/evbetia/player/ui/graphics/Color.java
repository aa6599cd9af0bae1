/*
 * Provides platform-independent color arithmetic.
 */
package com.evbetia.player.ui.graphics;

/**
 * Color helpers independent of the platform.
 */
public class Color {
	/**
	 * Combines an RGB color (the alpha byte is ignored) with an opacity.
	 *
	 * @param rgb   color as 0xRRGGBB
	 * @param alpha opacity from 0.0 (transparent) to 1.0 (opaque)
	 * @return the color as ARGB
	 */
	public static int getColor(int rgb, float alpha) {
		// The opacity is clamped to 0..1 before scaling. For example, 0.5 gives Math.round(127.5)
		// = 128, which is 0x80, and 2.0 gives 255.
		int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
		return (a << 24) | (rgb & 0x00FFFFFF);
	}
}
