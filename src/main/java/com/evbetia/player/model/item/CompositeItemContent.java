/*
 * Holds parsed composite content: the exposed fields are filled by Gson from the content JSON,
 * while the player and playlist key are set in setup. setup must come first, because it passes the
 * parent item, key and mediaReferences to the RootWidgetModel; preload and init then forward an
 * order to it. setup, init, preload and getCreativeSkipReason assume contentObject is not null,
 * while markAccessed and getDownloadStatus check it.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.item.config.popup.PopupConfig;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.List;

public class CompositeItemContent {

    @Expose public String key;

    @Expose public String content;

    @Expose public long modifiedDate;

    @Expose public int duration;

    @Expose public volatile RootWidgetModel contentObject;

    /**
     * Starts as an empty list, so setup passes a non-null list when the JSON omits this field.
     */
    @Expose public List<String> mediaReferences = new ArrayList<>();

    @Expose public List<PopupConfig> eventsConfig;

    ScreenPlayerModel player;
    String playlistKey;

    public void setup(CompositeItem parentItem, ScreenPlayerModel player, String playlistKey) {
        this.playlistKey = playlistKey;
        this.player = player;
        contentObject.setup(parentItem, player, playlistKey, key, mediaReferences);
    }

    public void init(int order) {
        contentObject.init(order);
    }

    public void preload(int order) {
        contentObject.preload(order);
    }

    public void markAccessed() {
        if (contentObject != null) {
            contentObject.markAccessed();
        }
    }

    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        if (contentObject != null) {
            contentObject.getDownloadStatus(downloadStatusSnapshot);
        }
    }

    public String getCreativeSkipReason() {
        return contentObject.getCreativeSkipReason();
    }
}
