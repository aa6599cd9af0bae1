/*
 * Turns a list of pricer item responses into a JSON object for one barcode. Items are first
 * filtered to those with a link carrying that barcode. They are then keyed by that link's display
 * position and serialized with Gson. The result is finally wrapped under "pricerData", e.g.
 * {"pricerData":{"1":{...},"3":{...}}}.
 */
package com.evbetia.player.app.store.pricer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.store.pricer.model.ItemLink;
import com.evbetia.player.app.store.pricer.model.ItemResponse;
import com.evbetia.player.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PricerItemsResponseConverter {

    public static JsonObject getItemsAsJson(List<ItemResponse> items, String barcode) {
        List<ItemResponse> filteredList = filterByBarcode(items, barcode);
        JsonObject baseJson = convertToJson(filteredList, barcode);
        return getPricerJson(baseJson);
    }

    private static List<ItemResponse> filterByBarcode(List<ItemResponse> items, String barcode) {
        List<ItemResponse> filteredList = new ArrayList<>();
        if (!CollectionsUtil.isEmpty(items)) {
            for (ItemResponse item : items) {
                if (!CollectionsUtil.isEmpty(item.getLinks())) {
                    for (ItemLink link : item.getLinks()) {
                        if (link.getBarcode().equals(barcode)) {
                            // An item is added once per matching link, so it can appear twice
                            // here; convertToJson repeats the barcode match and collapses repeats
                            // by position.
                            filteredList.add(item);
                        }
                    }
                }
            }
        }
        return filteredList;
    }

    private static JsonObject convertToJson(List<ItemResponse> items, String barcodeFilter) {
        HashMap<Integer,ItemResponse> map = new HashMap<>();
        if (!CollectionsUtil.isEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                ItemResponse item = items.get(i);
                if (!CollectionsUtil.isEmpty(item.getLinks())) {
                    for (int j = 0; j < item.getLinks().size(); j++) {
                        ItemLink link = item.getLinks().get(j);
                        if (link.getBarcode().equals(barcodeFilter)) {
                            // Keys are display positions, and when two matches share a position
                            // the later one wins. Example: an item with matching links at
                            // positions 1 and 3 yields keys 1 and 3, both mapping to that item.
                            map.put(link.getDisplayPosition(), item);
                        }
                    }
                }
            }
        }

        // Gson writes Integer map keys as string member names, so position 1 becomes "1".
        // Re-parsing turns the string into a JsonObject, and an empty map gives {}.
        String jsonStringMap = new Gson().toJson(map);
        JsonElement jsonElementMap = new JsonParser().parse(jsonStringMap);
        return jsonElementMap.getAsJsonObject();
    }

    /**
     * Wraps the given data under the "pricerData" key.
     */
    private static JsonObject getPricerJson(JsonObject json) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("pricerData", json);
        return jsonObject;
    }
}
