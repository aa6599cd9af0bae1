/*
 * Static helpers for JSON POST requests over HttpURLConnection. One helper sets the method and
 * JSON headers; the others nest Gson objects and arrays under a parameter name and turn the result
 * into UTF-8 bytes for the request body. setConnectionParameters must run before the connection
 * opens, since HttpURLConnection rejects method and header changes after connecting.
 */
package com.evbetia.player.model.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.evbetia.player.util.Strings;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;

public class JsonPostConnectionHandler {
    private static final String REQUEST_METHOD = "POST";
    private static final String ACCEPT = "Accept";
    private static final String ACCEPT_VALUE = "application/json";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_VALUE = "application/json; utf-8";

    public static void setConnectionParameters(HttpURLConnection con){
        try {
            con.setRequestMethod(REQUEST_METHOD);
            con.setRequestProperty(CONTENT_TYPE, CONTENT_TYPE_VALUE);
            con.setRequestProperty(ACCEPT, ACCEPT_VALUE);
            con.setDoInput(true);

        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    public static JsonObject createJsonWithJson(String jsonParamName, JsonObject innerJson){
        JsonObject paramJson = new JsonObject();
        paramJson.add(jsonParamName, innerJson);
        return paramJson;
    }

    public static JsonObject createJsonWithArray(String jsonParamName, JsonArray innerJsonArray){
        JsonObject paramJson = new JsonObject();
        paramJson.add(jsonParamName, innerJsonArray);
        return paramJson;
    }

    public static JsonArray createArrayWithJson(JsonObject innerJson){
        JsonArray jsonArray = new JsonArray();
        jsonArray.add(innerJson);
        return jsonArray;
    }

    /**
     * Each string becomes a JSON string primitive, e.g. the list a, b gives ["a","b"]; a null list
     * throws when iterated.
     */
    public static JsonArray createJsonArrayFromList(List<String> elements){
        JsonArray jsonArray = new JsonArray();
        for (String element:
                elements) {
            jsonArray.add(new JsonPrimitive(element));
        }
        return jsonArray;
    }

    /**
     * Serialises to compact JSON text with toString, then encodes it with the charset held in
     * Strings.UTF8.
     */
    public static byte[] getJsonBodyLikeByte(JsonObject jsonObject){
        return jsonObject.toString().getBytes(Strings.UTF8);
    }
}
