/*
 * A vendor value with no setters. Equality and hashing use id and label together.
 */
package com.evbetia.player.model.widget.servead.data;

import com.google.gson.annotations.Expose;

import java.util.Objects;

/**
 * The ad vendor of a serve-ad widget: id (as in {@link ServeAdVendorsEnum}) and display label.
 */
public class ServeAdVendor {
	@Expose private String id;
	@Expose private String label;

	/**
	 * No-arg constructor for Gson, which then sets the fields directly.
	 */
	public ServeAdVendor() {
	}

	public ServeAdVendor(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ServeAdVendor)) return false;
		ServeAdVendor that = (ServeAdVendor) o;
		// Two vendors with the same id but different labels are not equal; two null fields count
		// as equal.
		return Objects.equals(id, that.id) && Objects.equals(label, that.label);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, label);
	}

	@Override
	public String toString() {
		return "ServeAdVendor{id=" + id + ", label=" + label + "}";
	}
}
