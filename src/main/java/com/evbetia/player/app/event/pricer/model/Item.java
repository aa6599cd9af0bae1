/*
 * Parses an item id and its PropertyValue list from SOAP, then flattens them in toJson into a map
 * keyed by property name. In that map each property becomes a small map of its own: price-like
 * numeric values are split into whole amount and remainder, names containing "x" gain an image URL
 * built from the shared store's integration host, and all others keep only the raw value.
 */
package com.evbetia.player.app.event.pricer.model;

import com.evbetia.player.app.conf.AppContext;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Item {
	String itemId;
	protected java.util.List<PropertyValue> itemProperties = new ArrayList<PropertyValue>();

	public Item(SoapObject object) {
		for (int j = 0; j < object.getPropertyCount(); j++) {
			PropertyInfo pi = object.getPropertyInfo(j);
			try {
				switch (pi.name) {
				case "itemId":
					setItemId((String) ((SoapPrimitive) pi.getValue()).getValue());
					break;
				case "itemProperties":
					this.itemProperties.add(new PropertyValue((SoapObject) pi.getValue()));
					break;
				}
			} catch (Exception ex) {
				System.out.println("Exception on: " + pi);
			}
		}
	}

	public String getItemId() {
		return itemId;
	}
	public void setItemId(String id) {
		this.itemId = id;
	}
	
	public java.util.List<PropertyValue> getItemProperties() {
		return itemProperties;
	}

	public void setItemProperties(java.util.List<PropertyValue> itemProperties) {
		this.itemProperties = itemProperties;
	}
	
	@Override
	public String toString() {
		return "Item{" +
			"itemId: " + itemId +
			" itemProperties: " + itemProperties + 
		'}';
	}

	public HashMap<String,Object> toJson() {
		HashMap<String,Object> returnValue = new HashMap<String,Object>();
		returnValue.put("itemId",itemId);
		String pricerIntegrationHost = AppContext.getInstance().getSharedStore().getPricerIntegrationHost();	
		for (PropertyValue p : itemProperties) {
			HashMap<String,Object> prop = new HashMap<String,Object>();
			PropertyId id = p.getId();
			// A property without an id is stored under the empty-string key, so several such
			// properties overwrite one another.
			String name = id != null ? id.getName() : "";
			String value = p.getValue();
			prop.put("name",name);
			// convert numeric price values (given in sub-units) to amounts
			if (value != null && StringUtils.isNumeric(value) && StringUtils.contains(StringUtils.lowerCase(name),"price")) {
				Float d = Float.valueOf(value);
				int divisbility = 2;
				int divisbilityAmount = (int) (d % 100);
				prop.put("value",value);
				prop.put("divisbility",String.valueOf(divisbility));
				prop.put("divisbilityAmount",String.valueOf(divisbilityAmount));
				DecimalFormat df = new DecimalFormat(); 
				df.setRoundingMode(RoundingMode.FLOOR);
				df.setMaximumFractionDigits(0);
				prop.put("amount", df.format(d / 100));				
			} else if (StringUtils.contains(StringUtils.lowerCase(name),"x")) {
				String imageUrl = pricerIntegrationHost + "/WebInstoreUI/control/image/" + value;
				prop.put("value",value);
				prop.put("imageUrl",imageUrl);
			} else {
				prop.put("value",value);
			}
			// Entries are keyed by property name, so a later duplicate name replaces an earlier
			// one, and a property named "itemId" would replace the id entry.
			returnValue.put(name,prop);
		}
		return returnValue;
	}	
}
