package com.evbetia.player.app.event.pricer.model;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Holds either a string value or a nested Item from an xsd:anyType value; the constructor sets at
 * most one of the two.
 */
public class PropertyValue {

	protected PropertyId id;
	protected Item anyTypeValue;
	protected String value;

	/**
	 * id is always read. When "value" is absent or fails to convert, both value and anyTypeValue
	 * stay null.
	 */
	public PropertyValue(SoapObject object) {
		this.id = new PropertyId((SoapObject) object.getProperty("id"));
		if (object.hasProperty("value")) {
			try {
				if(object.getProperty("value").getClass().getName() == "org.ksoap2.serialization.SoapObject") {
					anyTypeValue = new Item((SoapObject) object.getProperty("value"));
				} else {
					value = (String) ((SoapPrimitive)object.getProperty("value")).getValue();
				}
			} catch(Exception ex) {
				System.out.println("miao");
			}
		}
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link PropertyId }
	 * 
	 */
	public PropertyId getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value allowed object is {@link PropertyId }
	 * 
	 */
	public void setId(PropertyId value) {
		this.id = value;
	}

	/**
	 * Gets the value of the value property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValue() {
		// Null when the SOAP value was a nested object; that object is available from
		// getAnyTypeValue.
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Access to the object held by an xsd:anyType property value.
	 * 
	 * @return the {@link Item} parsed from the value, {@code null} otherwise.
	 */
	public Item getAnyTypeValue() {
		return this.anyTypeValue;
	}

	/**
	 * Modification of the xsd:anyType value contained by this object.
	 * 
	 * @param ietm New xsd:anyType value.
	 */
	public void setAnyTypeValue(Item ietm) {
		this.anyTypeValue = ietm;
	}

	@Override
	public String toString() {
		return "PropertyValue{" +
				"id: " + id +
				" value: "
				+ value +
				'}';
	}
}
