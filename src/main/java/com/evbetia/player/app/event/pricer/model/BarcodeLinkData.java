/*
 * Parses a SOAP object into a barcode and the ordered list of items linked to it, with each
 * "itemOrder" property becoming an Item. The list starts empty and can only grow inside the
 * constructor, since addLinkedItem is private. Only the barcode goes into the JSON map.
 */
package com.evbetia.player.app.event.pricer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class BarcodeLinkData {
	String barcode;
	List<Item> linkedItems = new ArrayList<Item>();
	
	public BarcodeLinkData(SoapObject object) {
		for (int j = 0; j < object.getPropertyCount(); j++) {
			PropertyInfo pi = object.getPropertyInfo(j);
			try {
				switch (pi.name) {
				case "barcode":
					setBarcode((String) ((SoapPrimitive) pi.getValue()).getValue());
					break;
				// Each "itemOrder" property appends one Item, so items keep the order in which
				// they appear in the SOAP object.
				case "itemOrder":
					this.addLinkedItem(new Item((SoapObject)pi.getValue()));
					break;
				}
			} catch (Exception ex) {
				System.out.println("Exception on: " + pi);
			}
		}
	}	

	private void addLinkedItem(Item item) {
		linkedItems.add(item);
	}
	
	public List<Item> getLinkedItems() {
		return linkedItems;
	}
	
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	@Override
	public String toString() {
		return "Barcode{" +
				"barcode: " + barcode +
				'}';
	}

	/**
	 * Linked items are left out of the map, so the result holds only the "barcode" key.
	 */
	public HashMap<String,Object> toJson() {
		HashMap<String,Object> returnValue = new HashMap<String,Object>();
		returnValue.put("barcode",barcode);
		return returnValue;
	}
}
