/*
 * Wraps the top-level JSON object whose advertisement key holds an array of VistarAdvertisement
 * entries, which Gson reads into the advertisement list.
 */
package com.evbetia.player.model.widget.servead.provider.vistar.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

import java.util.List;

public class VistarResponse {

    /**
     * Stays null when the key is absent or null, and becomes an empty list for an empty array, so
     * a response with no ads may take either form and callers should check for both.
     */
    @SerializedName("advertisement")
    @Expose
    public List<VistarAdvertisement> advertisement = null;


    public List<VistarAdvertisement> getAdvertisement() {
        return advertisement;
    }

    public void setAdvertisement(List<VistarAdvertisement> advertisement) {
        this.advertisement = advertisement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VistarResponse that = (VistarResponse) o;
        // Equality, the hash and the text form depend only on the advertisement list.
        return Objects.equal(advertisement, that.advertisement);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(advertisement);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("advertisement", advertisement)
                .toString();
    }
}
