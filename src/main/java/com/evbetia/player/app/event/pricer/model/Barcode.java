/*
 * Holds one barcode string, built either directly or from a SOAP object whose "barcode" property
 * is read, and exposes it through accessors, a text form and a one-entry map for JSON output.
 */
package com.evbetia.player.app.event.pricer.model;

import java.util.HashMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Barcode {
	String barcode;
	
	public Barcode(String barcode2) {
		barcode = barcode2;
	}

	/**
	 * Only a property named "barcode" is read and others are ignored; if one appears twice, the
	 * last wins, and a value that fails the cast is printed and skipped.
	 */
	public Barcode(SoapObject object) {
		for (int j = 0; j < object.getPropertyCount(); j++) {
			PropertyInfo pi = object.getPropertyInfo(j);
			try {
				switch (pi.name) {
				case "barcode":
					setBarcode((String) ((SoapPrimitive) pi.getValue()).getValue());
					break;
				}
			} catch (Exception ex) {
				System.out.println("Exception on: " + pi);
			}
		}
	}	

	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String id) {
		this.barcode = id;
	}
	@Override
	public String toString() {
		return "Barcode{" +
			"barcode: " + barcode +
		'}';
	}

	public HashMap<String,Object> toJson() {
		HashMap<String,Object> returnValue = new HashMap<String,Object>();
		returnValue.put("barcode",barcode);
		return returnValue;
	}
}
