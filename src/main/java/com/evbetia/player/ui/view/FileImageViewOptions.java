/*
 * Keeps only the extension of an image file, taken once at construction, for a caller to pick a
 * view type by.
 */
package com.evbetia.player.ui.view;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

/**
 * Options for creating a file image view; the extension of the image file selects the view
 * implementation.
 */
public class FileImageViewOptions {
	private final String extension;

	public FileImageViewOptions(File imageFile) {
		// A name without a dot gives an empty string, unlike the null kept for a null file.
		this.extension = imageFile != null ? FilenameUtils.getExtension(imageFile.getName()) : null;
	}

	/**
	 * @return the file name extension without the dot, as written (e.g. "gif"), or null without a file
	 */
	public String getExtension() {
		return extension;
	}
}
