/*
 * Stand-in for the Piwik Android SDK (not served by any registry): the entry point that makes
 * trackers for the app's context.
 */
package org.piwik.sdk;

import android.content.Context;

public class Piwik {

    /**
     * Set by the app: hits go out through the dispatcher's SecureHttpsClient (TLS 1.1/1.2 only)
     * instead of a default client.
     */
    public static boolean usingTlsModification = false;

    private static Piwik sInstance;

    private final Context mContext;

    private Piwik(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized Piwik getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Piwik(context);
        }
        return sInstance;
    }

    public Tracker newTracker(TrackerConfig trackerConfig) {
        return new Tracker(this, trackerConfig);
    }

    /**
     * The package name; screens are tracked as http://{domain}/{path}.
     */
    String getApplicationDomain() {
        return mContext.getPackageName();
    }
}
