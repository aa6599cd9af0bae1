/*
 * Abstract browser-based widget model that holds a deserialised URL, a reload interval and a
 * video-page flag. Before the base init runs on a widget not yet initialised, init marks the page
 * as video when the URL contains an m3u8 type fragment or begins with an entry of VIDEO_PAGE_URLS.
 * A null URL leaves the flag as it was loaded.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

public abstract class BrowserWidgetModel<Model extends WidgetModel<Model>> extends WidgetModel<Model> {
    @Expose
    private String url;
    @Expose
    private int reloadInterval = 0;
    @Expose
    private boolean isVideoPage = false;

    /**
     * Prefixes are matched with startsWith; init only ever sets the flag to true and never clears
     * it.
     */
    final String VIDEO_PAGE_URLS[] = new String[] {
            "http://www.ustream.tv/embed/"
    };

    @Override
    public void init(int order) {
        if( !this.isInitialized() && this.url != null ) {
            if (!url.contains("#type=m3u8")) {
                for (String videoPageUrl : VIDEO_PAGE_URLS) {
                    if (url.startsWith(videoPageUrl)) {
                        this.isVideoPage = true;
                    }
                }
            } else {
                this.isVideoPage = true;
            }
        }

        super.init(order);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getReloadInterval() {
        return reloadInterval;
    }

    public void setReloadInterval(int reloadInterval) {
        this.reloadInterval = reloadInterval;
    }

    public boolean isVideoPage() { return isVideoPage; }

    public boolean isShowDebugInfo() {
        return false;
    }
}
