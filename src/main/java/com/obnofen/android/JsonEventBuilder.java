/*
 * Collects event fields as ordered string pairs and renders them as one flat JSON object string
 * for structured log lines. The constructor sets the event key first, add, addInt and addPurchases
 * chain on the same instance, and toJson reads the collected map.
 */
package com.obnofen.android;

import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEventBuilder {
    private static final String TAG = JsonEventBuilder.class.getSimpleName();
    /**
     * Insertion order keeps event first in the output; reusing a key replaces its value in place,
     * and null names or values are stored as the text null.
     */
    Map<String, String> params = new LinkedHashMap<>();

    public JsonEventBuilder(String event) {
        params.put("event", event == null ? "null" : event);
    }

    public JsonEventBuilder add(String name, String value) {
        params.put(name == null ? "null" : name, value == null ? "null" : value);
        return this;
    }

    public JsonEventBuilder addInt(String name, int value) {
        params.put(name == null ? "null" : name, Integer.toString(value));
        return this;
    }

    public JsonEventBuilder addPurchases(List<Purchase> purchases) {
        if (purchases != null) {
            int number = 0;
            for (Purchase p : purchases) {
                // One key each, numbered from 1, so no purchase replaces another.
                params.put("purchase" + (++number), p.a() + ", " + p.b());
            }
            // Example: two purchases add purchase1, purchase2 and totalPurchases set to 2; a null
            // list adds nothing.
            addInt("totalPurchases", purchases.size());
        }
        return this;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to create json");
        }
        return json.toString();
    }
}
