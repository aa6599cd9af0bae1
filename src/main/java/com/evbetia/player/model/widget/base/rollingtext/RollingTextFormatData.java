/*
 * Adds motion settings to the list layout it inherits.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;

/**
 * Layout of rolling text entries plus how the text moves: speed and animation type.
 */
public class RollingTextFormatData extends TextListFormatData {

	/**
	 * Rolling speed; 0 or less means the view's default speed.
	 */
	@Expose public float speed;

	/**
	 * Name of the rolling animation, null for the default one.
	 */
	@Expose public String animationType;

	/**
	 * Explicit no-argument constructor, which Gson uses to create the object, so field defaults
	 * are kept.
	 */
	public RollingTextFormatData() {
	}
}
