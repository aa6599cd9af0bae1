/*
 * Web page widget whose address is built from a channel id instead of being set directly.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.StringUtils;

public class UstreamWidgetModel extends WebpageWidgetModel {
    @Expose private String channelId;
    @Expose private Boolean showDebugInfo;
    
    String url = null;
    
    @Override
    public void init(int order) {
        // The URL is computed once, before the first super.init, and handed to the parent via
        // setUrl; an empty channel id gives an empty URL.
        if (!isInitialized()) {
            if (url == null) {
                if (!StringUtils.isEmpty(channelId)) {
                    url = "http://www.ustream.tv/embed/" + getChannelId() + "?autoplay=true&amp;controls=false&amp;showtitle=false";
                } else {
                    url = "";
                }
                super.setUrl(url);
            }
        }
        super.init(order);
    }
    
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getUrl() {
        // Returns this field, so it stays null until init has run.
        return url;
    }
    
    @Override
    public boolean isShowDebugInfo() {
        // A missing flag counts as false.
        return showDebugInfo != null && showDebugInfo;
    }
}
