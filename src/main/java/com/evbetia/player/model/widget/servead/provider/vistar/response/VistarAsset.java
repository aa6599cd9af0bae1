/*
 * Holds one asset entry as Gson maps it from a JSON object, with each field bound to the
 * snake_case key in its @SerializedName; instances arrive inside the asset list of
 * VistarAssetResponse. It shares many keys with VistarAdvertisement, such as asset_id,
 * creative_id, campaign_id, asset_url, the size, the MIME type, the lengths, the category and the
 * advertiser. It adds creative_name and has no id, play, expiry, display-area or companion fields.
 * equals, hashCode and toString cover the same twelve fields, so any new field has to be added to
 * all three.
 */
package com.evbetia.player.model.widget.servead.provider.vistar.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

public class VistarAsset {

    /**
     * As in VistarAdvertisement, all fields are reference types, so a missing or null JSON key
     * leaves the field null; unboxing width or height without a check throws NullPointerException.
     */
    @SerializedName("asset_id")
    @Expose
    public String assetId;

    @SerializedName("creative_id")
    @Expose
    public String creativeId;

    @SerializedName("campaign_id")
    @Expose
    public String campaignId;

    @SerializedName("asset_url")
    @Expose
    public String assetUrl;

    @SerializedName("width")
    @Expose
    public Integer width;

    @SerializedName("height")
    @Expose
    public Integer height;

    @SerializedName("mime_type")
    @Expose
    public String mimeType;

    /**
     * Unlike VistarAdvertisement, which uses Long, these two lengths are Integer, so a JSON value
     * above 2147483647 or one with a fraction fails Gson parsing. Copying a length from an
     * advertisement needs an explicit narrowing from long to int. The two keys are read
     * independently, and nothing derives milliseconds from seconds.
     */
    @SerializedName("length_in_seconds")
    @Expose
    public Integer lengthInSeconds;

    @SerializedName("length_in_milliseconds")
    @Expose
    public Integer lengthInMilliseconds;

    @SerializedName("creative_category")
    @Expose
    public String creativeCategory;

    @SerializedName("advertiser")
    @Expose
    public String advertiser;

    @SerializedName("creative_name")
    @Expose
    public String creativeName;


    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Integer getLengthInSeconds() {
        return lengthInSeconds;
    }

    public void setLengthInSeconds(Integer lengthInSeconds) {
        this.lengthInSeconds = lengthInSeconds;
    }

    public Integer getLengthInMilliseconds() {
        return lengthInMilliseconds;
    }

    public void setLengthInMilliseconds(Integer lengthInMilliseconds) {
        this.lengthInMilliseconds = lengthInMilliseconds;
    }

    public String getCreativeCategory() {
        return creativeCategory;
    }

    public void setCreativeCategory(String creativeCategory) {
        this.creativeCategory = creativeCategory;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getCreativeName() {
        return creativeName;
    }

    public void setCreativeName(String creativeName) {
        this.creativeName = creativeName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality needs the exact same runtime class, since getClass is compared rather than
        // instanceof, and then all twelve fields must match.
        if (o == null || getClass() != o.getClass()) return false;
        VistarAsset that = (VistarAsset) o;
        return Objects.equal(assetId, that.assetId) &&
                Objects.equal(creativeId, that.creativeId) &&
                Objects.equal(campaignId, that.campaignId) &&
                Objects.equal(assetUrl, that.assetUrl) &&
                Objects.equal(width, that.width) &&
                Objects.equal(height, that.height) &&
                Objects.equal(mimeType, that.mimeType) &&
                Objects.equal(lengthInSeconds, that.lengthInSeconds) &&
                Objects.equal(lengthInMilliseconds, that.lengthInMilliseconds) &&
                Objects.equal(creativeCategory, that.creativeCategory) &&
                Objects.equal(advertiser, that.advertiser) &&
                Objects.equal(creativeName, that.creativeName);
    }

    /**
     * Hashes the same twelve fields that equals compares, which keeps equal assets at equal hash
     * codes. Changing a public field while the asset is a HashMap key or HashSet member leaves it
     * under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(assetId, creativeId, campaignId, assetUrl, width, height, mimeType, lengthInSeconds, lengthInMilliseconds, creativeCategory, advertiser, creativeName);
    }

    /**
     * Lists each field under its Java name, not its JSON key.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("assetId", assetId)
                .add("creativeId", creativeId)
                .add("campaignId", campaignId)
                .add("assetUrl", assetUrl)
                .add("width", width)
                .add("height", height)
                .add("mimeType", mimeType)
                .add("lengthInSeconds", lengthInSeconds)
                .add("lengthInMilliseconds", lengthInMilliseconds)
                .add("creativeCategory", creativeCategory)
                .add("advertiser", advertiser)
                .add("creativeName", creativeName)
                .toString();
    }
}
