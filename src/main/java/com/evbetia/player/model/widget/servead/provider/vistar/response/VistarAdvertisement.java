/*
 * Holds one advertisement entry as Gson maps it from a JSON object, with each field bound to the
 * snake_case key named in its @SerializedName. Instances arrive inside the advertisement list of
 * VistarResponse, and the creative_companion array nests VistarCreativeCompanion objects. The
 * fields are public and also have matching getters and setters, so both routes read and write the
 * same state. equals, hashCode and toString each walk the same eighteen fields, so a field added
 * here must be added to all three to keep equal objects hashing alike.
 */
package com.evbetia.player.model.widget.servead.provider.vistar.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

import java.util.List;

public class VistarAdvertisement {

    /**
     * Every field is a boxed or reference type, so a key that is missing or null in the JSON
     * leaves the field null rather than zero; unboxing without a check, such as width.intValue()
     * on an ad with no width key, throws NullPointerException.
     */
    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("proof_of_play_url")
    @Expose
    public String proofOfPlayUrl;

    @SerializedName("expiration_url")
    @Expose
    public String expirationUrl;

    /**
     * displayTime and leaseExpiry keep the JSON numbers exactly as sent, and nothing here converts
     * or checks their units. A Long holds integers up to 9223372036854775807, while a fractional
     * value such as 1.5 makes Gson's parse fail.
     */
    @SerializedName("display_time")
    @Expose
    public Long displayTime;

    @SerializedName("lease_expiry")
    @Expose
    public Long leaseExpiry;

    @SerializedName("display_area_id")
    @Expose
    public String displayAreaId;

    @SerializedName("creative_id")
    @Expose
    public String creativeId;

    @SerializedName("asset_id")
    @Expose
    public String assetId;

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
     * lengthInSeconds and lengthInMilliseconds are two independent keys, and neither is derived
     * from the other, so an ad may carry one, both or neither; code that needs a duration must
     * pick one and handle null. VistarAsset types these two lengths as Integer, not Long.
     */
    @SerializedName("length_in_seconds")
    @Expose
    public Long lengthInSeconds;

    @SerializedName("length_in_milliseconds")
    @Expose
    public Long lengthInMilliseconds;

    @SerializedName("campaign_id")
    @Expose
    public String campaignId;

    @SerializedName("creative_category")
    @Expose
    public String creativeCategory;

    @SerializedName("advertiser")
    @Expose
    public String advertiser;

    /**
     * The null initializer matches what Gson leaves when the creative_companion key is absent,
     * while an empty JSON array yields an empty list, so callers have to handle both forms.
     */
    @SerializedName("creative_companion")
    @Expose
    public List<VistarCreativeCompanion> creativeCompanion = null;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProofOfPlayUrl() {
        return proofOfPlayUrl;
    }

    public void setProofOfPlayUrl(String proofOfPlayUrl) {
        this.proofOfPlayUrl = proofOfPlayUrl;
    }

    public String getExpirationUrl() {
        return expirationUrl;
    }

    public void setExpirationUrl(String expirationUrl) {
        this.expirationUrl = expirationUrl;
    }

    public Long getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(Long displayTime) {
        this.displayTime = displayTime;
    }

    public Long getLeaseExpiry() {
        return leaseExpiry;
    }

    public void setLeaseExpiry(Long leaseExpiry) {
        this.leaseExpiry = leaseExpiry;
    }

    public String getDisplayAreaId() {
        return displayAreaId;
    }

    public void setDisplayAreaId(String displayAreaId) {
        this.displayAreaId = displayAreaId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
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

    public Long getLengthInSeconds() {
        return lengthInSeconds;
    }

    public void setLengthInSeconds(Long lengthInSeconds) {
        this.lengthInSeconds = lengthInSeconds;
    }

    public Long getLengthInMilliseconds() {
        return lengthInMilliseconds;
    }

    public void setLengthInMilliseconds(Long lengthInMilliseconds) {
        this.lengthInMilliseconds = lengthInMilliseconds;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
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

    public List<VistarCreativeCompanion> getCreativeCompanion() {
        return creativeCompanion;
    }

    public void setCreativeCompanion(List<VistarCreativeCompanion> creativeCompanion) {
        this.creativeCompanion = creativeCompanion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain VistarAdvertisement, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        VistarAdvertisement that = (VistarAdvertisement) o;
        return Objects.equal(id, that.id) &&
                Objects.equal(proofOfPlayUrl, that.proofOfPlayUrl) &&
                Objects.equal(expirationUrl, that.expirationUrl) &&
                Objects.equal(displayTime, that.displayTime) &&
                Objects.equal(leaseExpiry, that.leaseExpiry) &&
                Objects.equal(displayAreaId, that.displayAreaId) &&
                Objects.equal(creativeId, that.creativeId) &&
                Objects.equal(assetId, that.assetId) &&
                Objects.equal(assetUrl, that.assetUrl) &&
                Objects.equal(width, that.width) &&
                Objects.equal(height, that.height) &&
                Objects.equal(mimeType, that.mimeType) &&
                Objects.equal(lengthInSeconds, that.lengthInSeconds) &&
                Objects.equal(lengthInMilliseconds, that.lengthInMilliseconds) &&
                Objects.equal(campaignId, that.campaignId) &&
                Objects.equal(creativeCategory, that.creativeCategory) &&
                Objects.equal(advertiser, that.advertiser) &&
                Objects.equal(creativeCompanion, that.creativeCompanion);
    }

    /**
     * Hashes the same eighteen fields that equals compares, so equal ads get equal hash codes and
     * can serve as HashMap keys or HashSet members. Because the fields are public and mutable,
     * changing one while an instance sits in such a collection leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(id, proofOfPlayUrl, expirationUrl, displayTime, leaseExpiry, displayAreaId, creativeId, assetId, assetUrl, width, height, mimeType, lengthInSeconds, lengthInMilliseconds, campaignId, creativeCategory, advertiser, creativeCompanion);
    }

    /**
     * Lists every field under its Java name rather than its JSON key, including the nested
     * companion list.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("proofOfPlayUrl", proofOfPlayUrl)
                .add("expirationUrl", expirationUrl)
                .add("displayTime", displayTime)
                .add("leaseExpiry", leaseExpiry)
                .add("displayAreaId", displayAreaId)
                .add("creativeId", creativeId)
                .add("assetId", assetId)
                .add("assetUrl", assetUrl)
                .add("width", width)
                .add("height", height)
                .add("mimeType", mimeType)
                .add("lengthInSeconds", lengthInSeconds)
                .add("lengthInMilliseconds", lengthInMilliseconds)
                .add("campaignId", campaignId)
                .add("creativeCategory", creativeCategory)
                .add("advertiser", advertiser)
                .add("creativeCompanion", creativeCompanion)
                .toString();
    }
}
