package com.evbetia.player.app.event.pricer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * One item of the Pricer server's item list. It is published as is (through Gson) under
 * "pricerData", so its fields are what screen properties can show.
 */
public class ItemResponse {

    @SerializedName("itemId")
    @Expose
    private String itemId;

    @SerializedName("itemName")
    @Expose
    private String itemName;

    @SerializedName("price")
    @Expose
    private String price;

    @SerializedName("properties")
    @Expose
    private Map<String, String> properties;

    @SerializedName("links")
    @Expose
    private List<ItemLink> links;

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getPrice() {
        return price;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public List<ItemLink> getLinks() {
        return links;
    }

    public void setLinks(List<ItemLink> links) {
        this.links = links;
    }

    @Override
    public String toString() {
        return "ItemResponse{itemId: " + itemId + " itemName: " + itemName + " links: " + links + '}';
    }
}
