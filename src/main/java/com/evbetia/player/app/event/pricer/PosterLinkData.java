/*
 * Builds a poster record from a SOAP response by walking every property of the SoapObject. The
 * "posterId" primitive becomes the barcode, and each "itemOrder" child becomes an Item appended in
 * response order. Other names are ignored, and a property that fails to cast or parse is printed
 * and skipped so the rest still load.
 */
package com.evbetia.player.app.event.pricer;

import com.evbetia.player.app.event.pricer.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class PosterLinkData {

    String barcode;
    List<Item> linkedItems;

    public PosterLinkData(SoapObject data) {
        // The list is created before the null check, so a null response yields an empty list and a
        // null barcode rather than a null list.
        linkedItems = new ArrayList<>();

        if (data == null) {
            return;
        }

        for (int i = 0; i < data.getPropertyCount(); i++) {
            PropertyInfo info = data.getPropertyInfo(i);
            try {

                switch (info.name) {
                    case "posterId":
                        setBarcode((String) ((SoapPrimitive) info.getValue()).getValue());
                        break;

                    case "itemOrder":
                        addLinkedItem(new Item((SoapObject) info.getValue()));
                        break;

                }
            } catch (Exception e) {
                System.out.println("Exception on: " + info);
            }
        }
    }

	private void addLinkedItem(Item item) {
		this.linkedItems.add(item);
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
     * Only the barcode goes into the map; linked items are not included.
     */
    public HashMap<String, Object> toJson() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("barcode", barcode);
        return result;
    }
}
