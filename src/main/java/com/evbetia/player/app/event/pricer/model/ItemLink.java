package com.evbetia.player.app.event.pricer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Link of a Pricer item to a label (by the label's barcode) at a display position on it.
 */
public class ItemLink {

    @SerializedName("barcode")
    @Expose
    private String barcode;

    @SerializedName("displayPosition")
    @Expose
    private Integer displayPosition;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Integer getDisplayPosition() {
        return displayPosition;
    }

    public void setDisplayPosition(Integer displayPosition) {
        this.displayPosition = displayPosition;
    }

    @Override
    public String toString() {
        return "ItemLink{barcode: " + barcode + " displayPosition: " + displayPosition + '}';
    }
}
