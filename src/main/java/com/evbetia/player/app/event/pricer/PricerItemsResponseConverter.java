/*
 * Builds the pricerData JSON for one barcode from server item responses. getItemsAsJson keeps only
 * items that have a link with that barcode and maps them by that link's display position. It then
 * serializes the map with Gson and wraps it under a pricerData key. A typical result is
 * {"pricerData":{"1":{...item...}}}, with position keys written as strings.
 */
package com.evbetia.player.app.event.pricer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.event.pricer.model.ItemLink;
import com.evbetia.player.app.event.pricer.model.ItemResponse;
import com.evbetia.player.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PricerItemsResponseConverter {
    public static JsonObject getItemsAsJson(List<ItemResponse> list, String barcode) {

        List<ItemResponse> filteredList = filterByBarcode(list, barcode);

        JsonObject baseJson = convertToJson(filteredList, barcode);

        return getPricerJson(baseJson);
    }

    /**
     * An item is added once per matching link, so an item with two links to the barcode appears
     * twice. A null or empty input yields an empty list, and a link whose barcode is null throws a
     * NullPointerException here.
     */
    private static List<ItemResponse> filterByBarcode(List<ItemResponse> list, String barcode) {
        List<ItemResponse> filteredList = new ArrayList<>();

        if (!CollectionsUtil.isEmpty(list)) {
            for (ItemResponse item : list) {
                if (!CollectionsUtil.isEmpty(item.getLinks())) {
                    for (ItemLink link : item.getLinks()) {
                        if (link.getBarcode().equals(barcode)) {
                            filteredList.add(item);
                        }
                    }
                }
            }
        }

        return filteredList;
    }

    /**
     * Duplicates from filtering do no harm because the map is keyed by position, and when two
     * links share a position the later item in list order wins. For example, item A with links at
     * positions 1 and 2 followed by item B at position 2 gives {1:A, 2:B}.
     */
    private static JsonObject convertToJson(List<ItemResponse> items, String barcodeFilter) {

        HashMap<Integer, ItemResponse> map = new HashMap<>();

        if (!CollectionsUtil.isEmpty(items)) {

            for (int i = 0; i < items.size(); i++) {

                ItemResponse item = items.get(i);

                if (!CollectionsUtil.isEmpty(item.getLinks())) {

                    for (int j = 0; j < item.getLinks().size(); j++) {

                        ItemLink link = item.getLinks().get(j);

                        if (link.getBarcode().equals(barcodeFilter)) {

                            map.put(link.getDisplayPosition(), item);

                        }
                    }

                }
            }
        }

        // Gson writes the Integer keys as JSON strings. Parsing the text back gives a JsonObject
        // tree that getPricerJson can nest, and an empty map becomes {}.
        String jsonStringMap = new Gson().toJson(map);
        JsonElement jsonElementMap = new JsonParser().parse(jsonStringMap);
        JsonObject jsonObjectMap = jsonElementMap.getAsJsonObject();

        return jsonObjectMap;
    }

    private static JsonObject getPricerJson(JsonObject json) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("pricerData", json);
        return jsonObject;
    }

}
