/*
 * Represents a playlist entry that could not be turned into a playable item; it holds the error
 * text that makes hasError true. The constructors set the creative key and error text and, when
 * the item's JSON object is given, copy its playlistKey. Access to the error text is synchronized.
 * A null or empty text is stored as null, so hasError is then false and getErrorText returns an
 * empty string.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;

import org.apache.commons.lang3.StringUtils;

public class ErrorItem extends PlaylistItem<ErrorItem> {

    String errorText;

    public ErrorItem(String creativeKey, String error) {
        this(creativeKey, error, null);
    }

    public ErrorItem(String creativeKey, String error, JsonObject itemObject) {
        setCreativeKey(creativeKey);
        setErrorText(error);

        if (itemObject != null) {
            setPlaylistKey(getJsonString("playlistKey", itemObject));
        }
    }

    /**
     * Returns null for a missing field or a JSON null. It also returns null after logging when
     * getAsString fails, for example on an object or array value.
     */
    private static String getJsonString(String name, JsonObject itemObject) {
        try {
            JsonElement value = itemObject.get(name);
            if (value != null && !value.isJsonNull()) {
                return value.getAsString();
            }
        } catch (Exception ex) {
            AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
        }
        return null;
    }

    private static Integer getJsonInt(String name, JsonObject itemObject) {
        try {
            JsonElement value = itemObject.get(name);
            if (value != null && !value.isJsonNull()) {
                return value.getAsInt();
            }
        } catch (Exception ex) {
            AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
        }
        return null;
    }

    @Override
    public synchronized boolean hasError() {
        return errorText != null ? true : false;
    }

    @Override
    public synchronized String getErrorText() {
        return errorText != null ? errorText : "";
    }

    @Override
    public synchronized void setErrorText(String errorText) {
        this.errorText = !StringUtils.isEmpty(errorText)
                ? errorText : null;
    }

    @Override
    public Type getType() {
        // Reports the ERROR type whether or not error text is present.
        return Type.ERROR;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        // error is not downloaded
    }
}
