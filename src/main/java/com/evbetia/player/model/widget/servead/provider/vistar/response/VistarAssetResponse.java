/*
 * Wraps the top-level JSON object whose asset key holds an array of VistarAsset entries, which
 * Gson reads into the asset list.
 */
package com.evbetia.player.model.widget.servead.provider.vistar.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

import java.util.List;

public class VistarAssetResponse {

    /**
     * Stays null when the asset key is missing or null, while an empty array gives an empty list,
     * so callers need both checks before iterating.
     */
    @SerializedName("asset")
    @Expose
    public List<VistarAsset> asset = null;


    public List<VistarAsset> getAsset() {
        return asset;
    }

    public void setAsset(List<VistarAsset> asset) {
        this.asset = asset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VistarAssetResponse that = (VistarAssetResponse) o;
        // Equality and the hash depend only on the asset list.
        return Objects.equal(asset, that.asset);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(asset);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("asset", asset)
                .toString();
    }
}
