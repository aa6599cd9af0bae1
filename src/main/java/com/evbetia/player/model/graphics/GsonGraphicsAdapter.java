/*
 * Gson deserializer that finds the concrete IGraphicsData class for an element's "objectType"
 * string through GraphicsDataFactory and hands the element back to Gson for that class. Unknown
 * types and parse failures are logged and return null instead of throwing, so a bad element
 * becomes null.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.evbetia.player.app.conf.AppContext;

import java.lang.reflect.Type;

public class GsonGraphicsAdapter implements JsonDeserializer<IGraphicsData> {

    @Override
    public IGraphicsData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
        JsonElement typeElement = json.getAsJsonObject().get("objectType");
        // A missing objectType returns null without logging.
        if (typeElement == null) {
            return null;
        }
        String objectType = typeElement.getAsString();

        String errorMsg = null;
        IGraphicsData content = null;
        Class<? extends IGraphicsData> contentClass = GraphicsDataFactory.getInstance().getClassBy(objectType);
        try {
            if (contentClass != null) {
                content = context.deserialize(json, contentClass);
            } else {
                // The %s is filled with the type name when the message is logged below.
                errorMsg = "Unsupported widget '%s', \nplease upgrade player";
            }
        } catch (Exception ex) {
            errorMsg = "Error parsing '%s', \nplease upgrade player (" + ex + ')';
        }

        if (errorMsg != null) {
            String objectName = "empty";
            if (objectType != null) {
                objectName = objectType;
            }
            AppContext.logger().error(this, "error parsing graphics data " + String.format(errorMsg, objectName));
        }

        return content;
    }

}
