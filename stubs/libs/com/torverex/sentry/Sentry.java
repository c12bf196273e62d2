/*
 * Events get a fresh id, a UTC timestamp and level error unless set. captureEvent only logs the
 * JSON at warning level, whereas the Sentry client sends each event to its server.
 */
package com.torverex.sentry;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the Sentry error-reporting client: builds each captured event as the Sentry JSON
 * (event id, timestamp, level, message, platform) and writes it to the log instead of sending it.
 */
public class Sentry {
    private static final String TAG = "Sentry";

    /** When set, the library's own failures are printed. */
    public static boolean debug = false;

    public static void captureEvent(SentryEventBuilder builder) {
        JSONObject event = builder.build();
        Log.w(TAG, event.toString());
    }

    public enum SentryEventLevel {
        FATAL("fatal"), ERROR("error"), WARNING("warning"), INFO("info");

        private final String mValue;

        SentryEventLevel(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public static class SentryEventBuilder {
        private final JSONObject mEvent = new JSONObject();

        public SentryEventBuilder() {
            put("event_id", UUID.randomUUID().toString().replace("-", ""));
            put("platform", "java");
            setTimestamp(System.currentTimeMillis());
            setLevel(SentryEventLevel.ERROR);
        }

        public SentryEventBuilder setMessage(String message) {
            put("message", message);
            return this;
        }

        public SentryEventBuilder setLevel(SentryEventLevel level) {
            put("level", level.getValue());
            return this;
        }

        public SentryEventBuilder setTimestamp(long timestamp) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            put("timestamp", format.format(new Date(timestamp)));
            return this;
        }

        JSONObject build() {
            return mEvent;
        }

        private void put(String key, Object value) {
            try {
                mEvent.put(key, value);
            } catch (JSONException e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        }
    }
}
