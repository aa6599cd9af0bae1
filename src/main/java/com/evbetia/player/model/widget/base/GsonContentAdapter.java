/*
 * Deserializes widget models whose concrete class is chosen at runtime from the JSON "objectType"
 * string through WidgetModelFactory. The class is parsed with the shared WIDGET_CONTENT_GSON,
 * which routes nested WidgetModel fields back through this adapter. A parsed model that implements
 * DynamicModelMapper may name a different class, and the same JSON is then parsed again as that
 * class. An unknown type or a parse failure inside the try becomes an ErrorWidgetModel carrying a
 * readable message rather than an exception.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.GsonGraphicsAdapter;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.WidgetModelFactory;

import java.lang.reflect.Type;

public class GsonContentAdapter implements JsonDeserializer<WidgetModel<?>>
{
    public static Gson WIDGET_CONTENT_GSON;
    
    static
    {
        final GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(WidgetModel.class, new GsonContentAdapter());
        builder.registerTypeAdapter(IFillData.class, new GsonGraphicsAdapter());
        builder.registerTypeAdapter(IStrokeData.class, new GsonGraphicsAdapter());
        
        WIDGET_CONTENT_GSON = builder.create();
    }
    
    @Override
    public WidgetModel<?> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
    {
        // Read outside the try, so a missing or non-string "objectType" throws instead of
        // producing an error widget.
        final String objectType = json.getAsJsonObject().get("objectType").getAsString();
        WidgetModel<?> content = null;
        String errorMsg = null;
        Class<? extends WidgetModel<?>> contentClass = WidgetModelFactory.getInstance().getModelClass(objectType);
        try
        {
            if(contentClass != null)
            {
                // Gson matches the registered WidgetModel adapter on the exact type only, so
                // parsing as the concrete subclass does not recurse into this method.
                content = WIDGET_CONTENT_GSON.fromJson(json, contentClass);
                
                if(content instanceof WidgetModel.DynamicModelMapper)
                {
                    // The first parse lets the instance inspect its own fields to choose a more
                    // specific class; the JSON is then parsed a second time as that class.
                    Class<? extends WidgetModel<?>> dynamicClass = ((WidgetModel.DynamicModelMapper)content).mapModel();
                    if(dynamicClass != null)
                    {
                        AppContext.logger().debug(this, "Remapping model type for '" + objectType + "'  from " + contentClass.getSimpleName() + " to " + dynamicClass);
                        contentClass = dynamicClass;
                        content =  WIDGET_CONTENT_GSON.fromJson(json, contentClass);
                    }
                }
            }
            else
            {
                AppContext.logger().warn(this, "Model type '" + objectType + "' is not registered");
                // The %s placeholder is filled with the cleaned type name below.
                errorMsg = "Unsupported element '%s', \nplease upgrade player";
            }
        }
        catch (Exception ex)
        {
            AppContext.logger().debug(this, "error parsing", ex);
            errorMsg = "Error parsing '%s', \nplease upgrade player (" + ex + ")";
        }
        
        if (errorMsg != null)
        {
            String objectName = "empty";
            if(objectType != null)
            {
                // Strips the "PlayerVO" and "VO" suffixes and a leading "::", so "::TextPlayerVO"
                // becomes "Text".
                objectName = objectType.replace("PlayerVO", "").replace("VO", "");
                if(objectName.startsWith("::"))
                    objectName = objectName.substring(2); 
            }
            
            errorMsg = String.format(errorMsg, objectName);
            
            // The message keeps its line break for display but is logged on one line.
            AppContext.logger().error(this, errorMsg.replaceAll("\n", "") );
            // Parses the same JSON through the outer context as an error model, so the widget
            // keeps its shared fields and only its text is replaced.
            ErrorWidgetModel errorContent = (ErrorWidgetModel) context.deserialize(json, ErrorWidgetModel.class);
            errorContent.setErrorText(errorMsg);
            content = errorContent;
        }
        
        return content;
    }
}
