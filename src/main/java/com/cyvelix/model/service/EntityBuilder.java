package com.cyvelix.model.service;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads of the server's JSON. A missing key, a JSON null or a null object never throws.
 */
public class EntityBuilder {

    /**
     * safeInt's answer for a missing, null or non-numeric value. LookFeedBackActivity reads it on
     * next_page as "no more pages".
     */
    public static final int NO_VALUE = -100;

    public static String safeGet(JSONObject jsonObject, String key) {
        // A missing key or JSON null gives null, never an empty string.
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return null;
        }
        // Numbers and booleans come back as their text, e.g. 42 gives "42".
        return jsonObject.optString(key);
    }

    public static int safeInt(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return NO_VALUE;
        }
        // A numeric string also reads as a number, e.g. "7" gives 7; "abc" gives NO_VALUE.
        return jsonObject.optInt(key, NO_VALUE);
    }

    public static JSONObject safeObject(JSONObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        }
        // Null also when the key is missing or does not hold an object.
        return jsonObject.optJSONObject(key);
    }

    public static JSONArray safeArray(JSONObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optJSONArray(key);
    }
}
