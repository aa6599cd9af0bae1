/*
 * Background setters a region offers, from a plain color through rounded and framed colors to fill
 * data or an image file, plus a getter for the platform object behind the current background.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.io.File;

/**
 * A view that has a background: a color, a rounded color, a fill with frame, or an image.
 */
public interface IRegionView extends IView {
	/**
	 * @return the platform background object (may be null)
	 */
	Object getBackground();

	/**
	 * @param color background color (ARGB)
	 */
	void setBackgroundColor(int color);

	void setRoundedBackgroundColor(int color, int cornerRadius);

	/**
	 * The longer form adds a border width and color to the rounded background.
	 */
	void setRoundedBackgroundColor(int color, int cornerRadius, int strokeWidth, int strokeColor);

	/**
	 * @param background a platform background object, as made by IPlatformUI, or null to clear
	 */
	void setBackground(Object background);

	void setBackground(IFillData fill, IStrokeData frame);

	void setBackgroundImage(File backgroundImage);
}
