/*
 * Reads a named member of a Gson JsonObject as a string, boolean, number, typed primitive or
 * nested object, falling back to a default, or null for objects, when the member is absent or of
 * another JSON kind.
 */
package com.evbetia.player.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class GsonUtil {
    public static String getString(JsonObject obj, String name) {
        return getString(obj, name, null);
    }

    public static String getString(JsonObject obj, String name, String defaultValue) {
        if (obj.has(name)) {
            JsonElement val = obj.get(name);
            // A JSON null is not a primitive, so it yields the default; numbers and booleans come
            // back in their text form.
            if (val.isJsonPrimitive()) {
                return val.getAsString();
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(JsonObject obj, String name, boolean defaultValue) {
        if (obj.has(name)) {
            JsonElement val = obj.get(name);
            if (val.isJsonPrimitive()) {
                // On a string or number primitive, Gson parses its text with Boolean.parseBoolean,
                // so "TRUE" gives true and 1 gives false.
                return val.getAsBoolean();
            }
        }
        return defaultValue;
    }

    public static Number getNumber(JsonObject obj, String name, Number defaultValue) {
        if (obj.has(name)) {
            JsonElement val = obj.get(name);
            if (val.isJsonPrimitive()) {
                return val.getAsNumber();
            }
        }
        return defaultValue;
    }

    public static Object getPrimitive(JsonObject obj, String name, Number defaultValue) {
        if (obj.has(name)) {
            JsonElement val = obj.get(name);
            if (val.isJsonPrimitive()) {
                JsonPrimitive prim = (JsonPrimitive) val;
                if (prim.isString()) {
                    return prim.getAsString();
                }

                if (prim.isNumber()) {
                    Number num = prim.getAsNumber();
                    // The kind is chosen by the number's text: 2.5 becomes Float 2.5f, 1.0e39
                    // overflows float to infinity and comes back as Double, and 42 becomes Long
                    // 42.
                    if (num.toString().contains(".")) {
                        float dblVal = num.floatValue();
                        if (Float.isInfinite(dblVal))
                            return num.doubleValue();
                        return dblVal;
                    }
                    return num.longValue();
                }

                if (prim.isBoolean())
                    return prim.getAsBoolean();
            }
        }
        return defaultValue;
    }

    public static JsonObject getJsonObject(JsonObject obj, String name) {
        if (obj.has(name)) {
            JsonElement val = obj.get(name);
            if (val.isJsonObject())
                return val.getAsJsonObject();
        }
        return null;
    }
}
