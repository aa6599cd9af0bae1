/*
 * Lists the known ad vendors, each with an id string used for lookup and a display label.
 * getVendorById maps an id back to its constant.
 */
package com.evbetia.player.model.widget.servead.data;

public enum ServeAdVendorsEnum {
	ADOMNI("adomni", "Adomni"),
	BROADSIGN("broadsign", "Broadsign Reach"),
	VISTAR("vistar", "Vistar Media"),
	HIVESTACK("hivestack", "Hivestack"),
	TAIV("taiv", "TAIV"),
	PLACE_EXCHANGE("peexchange", "Place Exchange"),
	VENGO("vengo", "Vengo"),
	OTHER("other", "Other");

	/**
	 * A second id accepted for PLACE_EXCHANGE alongside peexchange. getId never returns it.
	 */
	private static final String LEGACY_PLACE_EXCHANGE_ID = "placeexchange";

	String id, label;

	ServeAdVendorsEnum(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public static ServeAdVendorsEnum getVendorById(final String id) {
		// Null, empty and unknown ids all return null, not OTHER. Matching is exact and
		// case-sensitive, so "Adomni" gives null.
		if (id == null || id.isEmpty()) {
			return null;
		}
		if (LEGACY_PLACE_EXCHANGE_ID.equals(id)) {
			return PLACE_EXCHANGE;
		}
		for (ServeAdVendorsEnum vendor : ServeAdVendorsEnum.values()) {
			if (vendor.getId().equals(id)) {
				return vendor;
			}
		}
		return null;
	}
}
