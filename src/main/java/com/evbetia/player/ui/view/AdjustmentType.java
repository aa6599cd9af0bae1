/*
 * Defines how an image fits its view, parsed from a lenient string value.
 */
package com.evbetia.player.ui.view;

/**
 * How an image is fitted into its view. The model keeps it as a string value.
 */
public enum AdjustmentType {
	/** whole image visible, aspect ratio kept */
	FIT("fit"),
	/** view filled, aspect ratio kept, image cropped */
	FILL("fill"),
	/** view filled, aspect ratio not kept */
	STRETCH("stretch");

	private final String value;

	AdjustmentType(String value) {
		this.value = value;
	}

	/**
	 * @return the type with the given value or name (any case); FIT when unknown
	 */
	public static AdjustmentType fromValue(String value) {
		if (value != null) {
			for (AdjustmentType type : values()) {
				if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
		}
		return FIT;
	}
}
