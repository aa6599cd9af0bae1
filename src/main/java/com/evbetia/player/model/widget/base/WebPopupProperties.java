/*
 * Gson-bound popup settings with a nested title bar.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

/**
 * Web page opened in a popup by a touch action.
 */
public class WebPopupProperties {
    @Expose
    public String url;
    /**
     * Seconds after which the popup closes itself, null to keep it open.
     */
    @Expose
    public Long dismissDelay;
    /**
     * Bar above the page, null for none.
     */
    @Expose
    public TitleBar titleBar;

    public static class TitleBar {
        /**
         * Boxed, so a missing color stays null.
         */
        @Expose
        public Integer color;
        @Expose
        public String caption;
        /**
         * Primitive, so an absent value means no close button.
         */
        @Expose
        public boolean closeButton;
    }
}
