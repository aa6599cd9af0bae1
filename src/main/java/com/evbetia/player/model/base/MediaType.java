/*
 * Classifies media by file extension or MIME string and offers null-tolerant comparisons.
 * Extension lookups use two fixed sets, so anything outside them yields unknown. Binary and text
 * are never produced from a file name.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.util.FileUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public enum MediaType {

	image, video, text, binary, unknown; 

	/**
	 * Entries are lower case, so extensions must be lower-cased before lookup, as the file name
	 * and extension helpers below do.
	 */
	public final static Set<String> imageExt = new HashSet<>(Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "tiff"));
	public final static Set<String> videoExt = new HashSet<>(Arrays.asList("mp4", "3gp", "webm", "flv"));

	public static boolean equal(MediaType t1, MediaType t2) {
		if (t1 == null) {
			return t2 == null;
		}
		return t1.equals(t2);
	}

	public static MediaType safe(MediaType t) {
		return t != null ? t : unknown;
	}

	public static boolean isImageOrVideo(MediaType t) {
		return image.equals(t) || video.equals(t);
	}

	/**
	 * Whether case is normalised here depends on FileUtil.getExtension; a null name returns
	 * unknown instead of throwing.
	 */
	public static MediaType getByExtension(String name) {
		if (name == null) return unknown;
		String ext = FileUtil.getExtension(name);
		if (imageExt.contains(ext)) return image;
		if (videoExt.contains(ext)) return video;
		return unknown;
	}

	public static boolean isImageFileName(String fileName) {
		// Lower-cases with the root locale so "PHOTO.JPG" matches "jpg" whatever the default
		// locale is; a null name or a missing extension yields null, which the set never contains.
		return imageExt.contains(StringUtils.lowerCase(FilenameUtils.getExtension(fileName), Locale.ROOT));
	}
	
	public static boolean isVideoFileName(String fileName) {
		return videoExt.contains(StringUtils.lowerCase(FilenameUtils.getExtension(fileName), Locale.ROOT));
	}

	public static boolean isImageFileExtension(String fileExtension) {
		return imageExt.contains(StringUtils.lowerCase(fileExtension, Locale.ROOT));
	}
	
	public static boolean isVideoFileExtension(String fileExtension) {
		return videoExt.contains(StringUtils.lowerCase(fileExtension, Locale.ROOT));
	}

	/**
	 * Substrings are checked in the order image, video, text, so "image/png" gives image and
	 * "application/json" gives unknown; null or blank input gives unknown.
	 */
	public static MediaType getMimeMediaType(String mime) {
		String s = StringUtils.lowerCase(mime);
		if (!StringUtils.isBlank(s)) {
			if (s.contains("image")) return image;
			if (s.contains("video")) return video;
			if (s.contains("text")) return text;
		}
		return unknown;
	}

	public boolean isImage() {
		return image.equals(this);
	}

	public boolean isVideo() {
		return video.equals(this);
	}
	
	public boolean isImageOrVideo() {
		return isImage() || isVideo();
	}

}
