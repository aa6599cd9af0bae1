/*
 * Read-only layout settings for the user overlay.
 */
package com.evbetia.player.model.widget.base;

/**
 * Layout of the user picture and user label drawn over a social item.
 */
public interface ISocialLayout {
    /**
     * The boxed Boolean and Float getters may return null, unlike the plain boolean flags
     * isUserPicLeft and isUserPicTop.
     */
    Boolean getShowUserPic();

    /**
     * Size of the user picture in percent of the root width.
     */
    Float getUserPicSize();

    boolean isUserPicLeft();

    boolean isUserPicTop();

    /**
     * Offsets in percent of the root width and height.
     */
    Float getUserOffsetX();

    Float getUserOffsetY();

    Boolean getShowUserLabel();

    TextFormatData getUserLabelFormat();

    String getUserLabelText();

    String getLayoutId();
}
