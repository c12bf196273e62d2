/*
 * Stand-in for the Piwik Android SDK (not served by any registry): one hit, as the query
 * parameters of the Piwik tracking API.
 */
package org.piwik.sdk;

import java.util.HashMap;
import java.util.Map;

public class TrackMe {

    private final HashMap<String, String> mQueryParams = new HashMap<>();

    public TrackMe() {
    }

    public TrackMe(TrackMe base) {
        mQueryParams.putAll(base.toMap());
    }

    /**
     * A null value removes the parameter.
     */
    public synchronized TrackMe set(String key, String value) {
        if (value == null) {
            mQueryParams.remove(key);
        } else {
            mQueryParams.put(key, value);
        }
        return this;
    }

    public synchronized String get(String key) {
        return mQueryParams.get(key);
    }

    public synchronized Map<String, String> toMap() {
        return new HashMap<>(mQueryParams);
    }
}
