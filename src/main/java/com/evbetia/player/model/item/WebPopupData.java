/*
 * Holds touch popup settings built by PlaylistItem.getTouchPopup, with delays converted from
 * seconds to milliseconds.
 */
package com.evbetia.player.model.item;

import java.util.regex.Pattern;

public class WebPopupData {
    String webPagePopupUrl;
    Long dismissDelay;
    Pattern dismissUrlPattern;
    Long dismissUrlDelay;

    public WebPopupData(String webPagePopupUrl, Long dismissDelaySec, Pattern dismissUrlPattern, Long dismissUrlDelaySec) {
        this.webPagePopupUrl = webPagePopupUrl;
        // An absent dismiss delay stays null while an absent URL delay becomes 0; for example 5
        // seconds becomes 5000.
        this.dismissDelay = dismissDelaySec!=null ? dismissDelaySec*1000 : null;
        this.dismissUrlPattern = dismissUrlPattern;
        this.dismissUrlDelay = dismissUrlDelaySec!=null ? dismissUrlDelaySec*1000 : 0;
    }

    public String getWebPagePopupUrl() {
        return webPagePopupUrl;
    }

    public Pattern getDismissUrlPattern() {
        return dismissUrlPattern;
    }

    public Long getDismissUrlDelay() {
        return dismissUrlDelay;
    }

    public Long getDismissDelay() {
        return dismissDelay;
    }
}
