/*
 * Shows a web image and remembers the aspect and scale choices passed to it, so callers can read
 * them back. Each setter stores the value, then hands it to the base class.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;

/**
 * Shows a downloaded web image (social media images, user pictures and web image data models;
 * only the members common to those models are used).
 */
public class WebImageWidget extends ImageWidgetBase<WebImage> {
	/**
	 * Written only by the setters, so before any call the getters return false and null, whatever
	 * the base class holds.
	 */
	private boolean keepAspectRatioSet;
	private ScaleAlignment scaleTypeSet;

	public boolean getKeepAspectRatio() {
		return keepAspectRatioSet;
	}

	@Override
	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatioSet = keepAspectRatio;
		super.setKeepAspectRatio(keepAspectRatio);
	}

	public ScaleAlignment getScaleType() {
		return scaleTypeSet;
	}

	@Override
	public void setScaleType(ScaleAlignment scaleType) {
		this.scaleTypeSet = scaleType;
		super.setScaleType(scaleType);
	}
}
