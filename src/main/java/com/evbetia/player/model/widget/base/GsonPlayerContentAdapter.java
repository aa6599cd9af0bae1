/*
 * Deserializes a composite player item, which may arrive wrapped in a "playerContent" object or
 * bare. Its own converter fills the @Expose fields of CompositeItemContent. The "content" field
 * holds the widget tree as a JSON string, so it is parsed a second time with GsonContentAdapter's
 * converter into a RootWidgetModel.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evbetia.player.model.item.CompositeItemContent;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.lang.reflect.Type;

public class GsonPlayerContentAdapter implements JsonDeserializer<CompositeItemContent>
{
    /**
     * Unlike the widget converter, it has no graphics adapters and no pretty printing.
     */
    private static Gson PLAYER_CONTENT_GSON;
    
    static
    {
        final GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(WidgetModel.class, new GsonContentAdapter());
        
        PLAYER_CONTENT_GSON = builder.create();
    }
    
    @Override
    public CompositeItemContent deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
    {
        final JsonObject jsonObject;
        // Accepts both {"playerContent": {...}} and the inner object on its own.
        if (json.getAsJsonObject().has("playerContent"))
            jsonObject = json.getAsJsonObject().getAsJsonObject("playerContent");
        else
            jsonObject = json.getAsJsonObject();
        
        CompositeItemContent playerContent = PLAYER_CONTENT_GSON.fromJson(jsonObject, CompositeItemContent.class);
        
        // "content" must be present and must be a string, since getAsString is called on it
        // directly.
        final String contentString = jsonObject.get("content").getAsString();
        playerContent.contentObject = GsonContentAdapter.WIDGET_CONTENT_GSON.fromJson(contentString, RootWidgetModel.class);
        
        return playerContent;
    }
}
