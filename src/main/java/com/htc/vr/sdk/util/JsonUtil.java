package com.htc.vr.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient JSON reads: a missing key or a value of the wrong type gives the default instead of
 * throwing.
 */
public class JsonUtil {
    /** Null for null, empty or unparsable text. */
    public static JSONObject getJSONObjectFromString(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean getJsonBoolean(JSONObject object, String key, boolean defaultValue) {
        Object value = object.opt(key);
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    public static int getJsonInt(JSONObject object, String key, int defaultValue) {
        Object value = object.opt(key);
        return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
    }

    public static float getJsonFloat(JSONObject object, String key, float defaultValue) {
        Object value = object.opt(key);
        return (value instanceof Number) ? ((Number) value).floatValue() : defaultValue;
    }

    /** Null when the key is absent or not an array of numbers. */
    public static float[] getJsonFloatArray(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            return null;
        }
        float[] result = new float[array.length()];
        for (int i = 0; i < result.length; i++) {
            Object value = array.opt(i);
            if (!(value instanceof Number)) {
                return null;
            }
            result[i] = ((Number) value).floatValue();
        }
        return result;
    }
}
