/*
 * Converts a tree of maps into org.json objects by recursion: toJSON walks the entries, and
 * toJSONValue converts each value, descending into maps and collections.
 */
package com.selnofen.core.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Builds JSON from maps: nested maps become objects, collections arrays, and null JSON's null.
 */
public class JsonHelper {

    private JsonHelper() {
    }

    public static JSONObject toJSON(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            json.put(entry.getKey(), toJSONValue(entry.getValue()));
        }
        return json;
    }

    private static Object toJSONValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            // Nested maps must have String keys, since the cast is unchecked. Example: {a=null,
            // b=[1, {c=2}]} becomes {"a":null,"b":[1,{"c":2}]}.
            return toJSON((Map<String, Object>) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJSONValue(item));
            }
            return array;
        }
        return value;
    }
}
