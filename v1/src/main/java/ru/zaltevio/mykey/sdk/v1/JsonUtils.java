package ru.zaltevio.mykey.sdk.v1;

import org.json.JSONObject;

final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Null when the key is absent or JSON null.
     */
    static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
