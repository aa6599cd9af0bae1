package com.evbetia.player.ui;

/**
 * Converts image files to a form the player can show.
 */
public interface IImageProcessor {
	/**
	 * @return the path of the processed image
	 */
	String processImageFile(String path, boolean isSvg);
}
