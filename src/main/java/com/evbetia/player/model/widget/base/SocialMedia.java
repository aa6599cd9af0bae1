/*
 * Mutable holder for one social feed item. Setters fill it during parsing, and the ISocialData
 * getters serve it to views. assignSocialData overwrites it in place with a newer item, so
 * existing references see the new values. Beyond that it only sets defaults: the media type starts
 * as image and the image list starts empty.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of a social feed (a post, a photo, a video) as parsed from the feed's response.
 */
public class SocialMedia implements ISocialData {
    private String id;
    private String userId;
    private String userName;
    /**
     * The URLs are CharSequence, so an HttpSource carrying its connection handler can stand in for
     * a String.
     */
    private CharSequence userPicUrl;
    private String textTitle;
    private String text;
    /**
     * Counts are primitives and start at 0; date is boxed and stays null until it is set.
     */
    private int likeCount;
    private int commentCount;
    private Long date;
    private CharSequence staticImageUrl;
    private CharSequence contentUrl;
    /**
     * Defaults to image, so an item whose type is never set is handled as an image.
     */
    private MediaType mediaType = MediaType.image;
    /**
     * Starts as an empty list, but setImageSources can replace it with null.
     */
    private List<CharSequence> imageSources = new ArrayList<>();

    public SocialMedia() {
    }

    @Override
    public CharSequence getUserPicUrl() {
        return userPicUrl;
    }

    public void setUserPicUrl(CharSequence userPicUrl) {
        this.userPicUrl = userPicUrl;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The name shown for the author.
     */
    public String getUserLabel() {
        return userName;
    }

    @Override
    public String getTextTitle() {
        return textTitle;
    }

    public void setTextTitle(String textTitle) {
        this.textTitle = textTitle;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    @Override
    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    @Override
    public CharSequence getStaticImageUrl() {
        return staticImageUrl;
    }

    public void setStaticImageUrl(CharSequence staticImageUrl) {
        this.staticImageUrl = staticImageUrl;
    }

    @Override
    public CharSequence getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(CharSequence contentUrl) {
        this.contentUrl = contentUrl;
    }

    @Override
    public void setMediaType(MediaType mType) {
        this.mediaType = mType;
    }

    @Override
    public MediaType getMediaType() {
        return mediaType;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public List<CharSequence> getImageSources() {
        // Returns the stored list itself, not a copy, so changes the caller makes show up in this
        // item.
        return imageSources;
    }

    public void setImageSources(List<CharSequence> imageSources) {
        this.imageSources = imageSources;
    }

    /**
     * Takes over every value of the newer item d, keeping this object.
     */
    @Override
    public void assignSocialData(ISocialData d) {
        // A null argument or self-assignment leaves the item unchanged.
        if (d == null || d == this) return;
        id = d.getId();
        userId = d.getUserId();
        userName = d.getUserName();
        userPicUrl = d.getUserPicUrl();
        textTitle = d.getTextTitle();
        text = d.getText();
        likeCount = d.getLikeCount();
        commentCount = d.getCommentCount();
        date = d.getDate();
        staticImageUrl = d.getStaticImageUrl();
        contentUrl = d.getContentUrl();
        // Copied as returned, so a null media type from d replaces the image default.
        mediaType = d.getMediaType();
        // The list reference is taken over, not copied, so when d is a SocialMedia both items
        // share one list afterwards.
        imageSources = d.getImageSources();
    }

    @Override
    public String toString() {
        // Lists only the id, author, date, content address and media type; text and counts are
        // left out.
        return getClass().getSimpleName() + "{id=" + id + ", user=" + userName + ", date=" + date
                + ", contentUrl=" + contentUrl + ", mediaType=" + mediaType + "}";
    }
}
