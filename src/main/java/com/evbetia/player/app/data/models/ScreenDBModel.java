/*
 * Holds one stored screen record: a database id, the screen key, name, modification stamp,
 * last-usage time in milliseconds and preview references. Equality, hashing and toString cover
 * every field except id, so a freshly converted model and its stored row compare equal when their
 * content matches.
 */
package com.evbetia.player.app.data.models;

import com.evbetia.player.util.Objects;

public class ScreenDBModel {
    /**
     * Boxed so it can stay null on a model not yet stored; ScreensDataBaseWrapper copies it from
     * the existing row before an update.
     */
    private Long id;
    private String key;
    private String name;
    private Long modified;
    /**
     * Primitive, so it defaults to 0 after the no-argument constructor and never holds null,
     * unlike modified.
     */
    private long lastUsage;
    private String preview;
    private String fullPreviewUrl;

    public ScreenDBModel(Long id, String key, String name, Long modified, long lastUsage, String preview,
                         String fullPreviewUrl) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.modified = modified;
        this.lastUsage = lastUsage;
        this.preview = preview;
        this.fullPreviewUrl = fullPreviewUrl;
    }

    public ScreenDBModel() {
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModified() {
        return this.modified;
    }

    public void setModified(Long modified) {
        this.modified = modified;
    }

    public long getLastUsage() {
        return this.lastUsage;
    }

    public void setLastUsage(long lastUsage) {
        this.lastUsage = lastUsage;
    }

    public String getPreview() {
        return this.preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getFullPreviewUrl() {
        return fullPreviewUrl;
    }

    public void setFullPreviewUrl(String fullPreviewUrl) {
        this.fullPreviewUrl = fullPreviewUrl;
    }

    /**
     * An exact class match is required, so a subclass instance never equals a plain ScreenDBModel.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScreenDBModel that = (ScreenDBModel) o;

        return lastUsage == that.lastUsage
                && Objects.equal(key, that.key)
                && Objects.equal(name, that.name)
                && Objects.equal(modified, that.modified)
                && Objects.equal(preview, that.preview)
                && Objects.equal(fullPreviewUrl, that.fullPreviewUrl);
    }

    /**
     * Uses the same six fields as equals, so equal objects always get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(key, name, modified, lastUsage, preview, fullPreviewUrl);
    }

    @Override
    public String toString() {
        Objects.ToStringHelperWrapper wrapper = Objects.toStringHelper(this);
        wrapper.add("key", key);
        wrapper.add("name", name);
        wrapper.add("modified", modified);
        wrapper.add("lastUsage", lastUsage);
        wrapper.add("preview", preview);
        wrapper.add("fullPreviewUrl", fullPreviewUrl);
        return wrapper.toString();
    }

    public Long getId() {
        return this.id;
    }

    /**
     * Primitive overload: a call with a long value picks this one, while a null argument can only
     * reach the Long overload below.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
