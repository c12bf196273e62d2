/*
 * Stand-in for the Piwik Android SDK (not served by any registry): custom variables of a visit or
 * a screen, sent as {"index":["name","value"],...}.
 */
package org.piwik.sdk.extra;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomVariables {

    private final Map<String, JSONArray> mVars = new LinkedHashMap<>();

    /**
     * @param index slot 1 to 5; a later put to the same slot replaces the earlier one
     */
    public synchronized CustomVariables put(int index, String name, String value) {
        if (index > 0 && name != null && value != null) {
            JSONArray pair = new JSONArray();
            pair.put(name);
            pair.put(value);
            mVars.put(String.valueOf(index), pair);
        }
        return this;
    }

    synchronized boolean isEmpty() {
        return mVars.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return new JSONObject(mVars).toString();
    }
}
