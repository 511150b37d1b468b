/*
 * Converts between org.json objects and hash maps, one level deep: jsonToHashMap copies every
 * top-level key with its value as org.json returns it, and MapToJson writes a string map as JSON
 * text.
 */
package com.lanrevo.sdk.tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtil {

    public static HashMap<String, Object> jsonToHashMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A nested object stays a JSONObject here; it is not turned into a map.
            map.put(key, json.get(key));
        }
        return map;
    }

    /**
     * Null for a null map.
     */
    public static String MapToJson(HashMap<String, String> map) {
        if (null == map) {
            return null;
        }
        return new JSONObject(map).toString();
    }
}
