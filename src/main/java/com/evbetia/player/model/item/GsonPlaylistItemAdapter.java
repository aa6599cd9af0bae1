/*
 * Gson adapter that picks the concrete PlaylistItem class from the file extension of an item's
 * creativeKey. The extension cnt maps to CompositeItem, and the extensions in the MediaType image
 * and video lists map to PhotoItem and VideoItem. Serialization delegates to the item's runtime
 * class, so subclass fields are written. On deserialization, a missing key or an unmapped
 * extension yields an ErrorItem that carries the JSON object instead of failing.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.util.CollectionsUtil;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class GsonPlaylistItemAdapter
        implements JsonDeserializer<PlaylistItem<?>>, JsonSerializer<PlaylistItem<?>> {

    /**
     * Lookups lowercase the extension, so an entry matches only if it is stored in lowercase. An
     * extension present in both media lists ends up mapped to VideoItem, because videos are put
     * last.
     */
    private static Map<String, Class<? extends PlaylistItem<?>>> extItemMap = CollectionsUtil.newHashMap(12);

    static {
        extItemMap.put("cnt", CompositeItem.class);
        for (String ext : MediaType.imageExt) {
            extItemMap.put(ext, PhotoItem.class);
        }
        for (String ext : MediaType.videoExt) {
            extItemMap.put(ext, VideoItem.class);
        }
    }

    @Override
    public JsonElement serialize(PlaylistItem<?> src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return null;
        }
        return context.serialize(src, src.getClass());
    }

    @Override
    public PlaylistItem<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();
        if (!jsonObject.has("creativeKey")) {
            return new ErrorItem(null, "item has no creative key", jsonObject);
        }

        String creativeKey = jsonObject.get("creativeKey").getAsString();
        // For example, key abc.MP4 gives MP4, which is looked up as mp4.
        String ext = FilenameUtils.getExtension(creativeKey);

        Class<? extends PlaylistItem<?>> itemType = getTypeByExt(ext);
        PlaylistItem<?> item = null;

        if (itemType != null) {
            item = context.deserialize(json, itemType);
        }

        // Covers both an unmapped extension and a delegate deserialization that returned null.
        if (item == null) {
            String errorMsg = "unsupported item type '" + ext + "' for key " + creativeKey;
            item = new ErrorItem(creativeKey, errorMsg, jsonObject);
        }

        return item;
    }

    private static Class<? extends PlaylistItem<?>> getTypeByExt(String ext) {
        if (ext != null) {
            Class<? extends PlaylistItem<?>> itemClass =  extItemMap.get(ext.toLowerCase(Locale.ROOT));
            return itemClass;
        }
        return null;
    }
}
