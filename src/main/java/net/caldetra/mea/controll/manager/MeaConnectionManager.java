/*
 * Reports connectivity from the active network of the application's ConnectivityManager and opens
 * the system Wi-Fi settings. Both checks go through activeNetwork, so a missing service or no
 * active network reads as offline. One lazily created instance is shared.
 */
package net.caldetra.mea.controll.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.util.Log;

/**
 * Tells whether the device is online (and on Wi-Fi) and opens the system's Wi-Fi selection.
 */
public class MeaConnectionManager {
    private static final String TAG = MeaConnectionManager.class.getSimpleName();
    private static MeaConnectionManager sInstance;

    public static synchronized MeaConnectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new MeaConnectionManager();
        }
        return sInstance;
    }

    private MeaConnectionManager() {
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Only the active network is looked at, so this is false when a connected network exists but
     * the active one is not Wi-Fi.
     */
    public boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void openWifiNetworkSelector() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Needed because the activity is started from the application context, which has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Controller.getInstance().getCurrentApplication().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A device without a Wi-Fi settings screen only gets this log entry; the caller is not
            // told.
            Log.w(TAG, "no Wi-Fi settings screen");
        }
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) Controller.getInstance().getCurrentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which both checks treat as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
