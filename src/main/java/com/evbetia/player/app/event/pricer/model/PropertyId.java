package com.evbetia.player.app.event.pricer.model;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Identifies an item property by its name, from a SOAP "id" object.
 */
public class PropertyId {

	protected String name;

	/**
	 * Reads the "name" property; it stays null when absent or not a primitive.
	 */
	public PropertyId(SoapObject object) {
		if (object != null && object.hasProperty("name")) {
			try {
				name = (String) ((SoapPrimitive) object.getProperty("name")).getValue();
			} catch (Exception ex) {
				System.out.println("Exception on: " + object);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "PropertyId{name: " + name + '}';
	}
}
